/*
 * Round-trip tests for the class-file model. Bytes are read into a ClassFile and written back, and
 * each method's code is disassembled with BytecodePrinter and assembled again with Assembler, with
 * the results compared against the originals. Other tests edit code and constants and then check
 * what is written or found, and some check the exact error messages for bad input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The class-file model, disassembler and assembler, run on the project's own compiled classes and
 * on ClassFileFixture.
 */
public class ClassFileTest {

	/** Every compiled main class, plus the fixture and its inner class. */
	private static List<File> classFiles() throws Exception {
		List<File> files = new ArrayList<File>();
		addClasses(files, ClassFile.class, "");
		addClasses(files, ClassFileFixture.class, "ClassFileFixture");
		return files;
	}

	private static void addClasses(List<File> files, Class<?> c, String prefix) throws Exception {
		// The code-source location is the compiled-classes directory. Prefix "" takes every .class
		// file in it, and "ClassFileFixture" takes the fixture plus its inner classes, such as
		// ClassFileFixture$1.
		File dir = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".class")) files.add(f);
		}
	}

	private static ClassFile read(byte[] bytes) throws IOException {
		ClassFile cf = new ClassFile();
		cf.read(new DataInputStream(new ByteArrayInputStream(bytes)));
		return cf;
	}

	private static ClassFile read(Class<?> c) throws IOException {
		ClassFile cf = new ClassFile();
		// The classes are in the default package, so the plain class name plus ".class" resolves
		// next to the class.
		cf.read(new DataInputStream(c.getResourceAsStream(c.getName() + ".class")));
		return cf;
	}

	private static byte[] write(ClassFile cf) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cf.write(new DataOutputStream(out));
		return out.toByteArray();
	}

	private static int[] assemble(ClassFile cf, String text) {
		Assembler asm = new Assembler(cf);
		asm.assemble(text);
		return asm.getCode();
	}

	// --- reading and writing class files

	@Test
	public void classFilesAreWrittenBackUnchanged() throws Exception {
		List<File> files = classFiles();
		// This stops the loop below from passing with nothing to check if the directory lookup
		// finds no files.
		assertTrue(files.size() > 20);
		for (File f : files) {
			byte[] bytes = Files.readAllBytes(f.toPath());
			// The check is byte for byte, and the message names the file that differs.
			assertArrayEquals(f.getName(), bytes, write(read(bytes)));
		}
	}

	@Test
	public void editedCodeIsWrittenWithItsNewLength() throws Exception {
		ClassFile cf = read(ClassFileFixture.class);
		int m = indexOf(cf, "count");
		// The try/catch in count gives exactly one handler.
		assertEquals(1, cf.getExceptionTable(m).length);
		// The code becomes {3, 172}, which is iconst_0 then ireturn.
		int[] code = assemble(cf, "iconst_0\nireturn");
		cf.setCode(m, code);
		// The table is emptied with a count of 0, and the check after the reload expects length 0.
		cf.setExceptionTable(m, null, 0);

		// Writing and then reading back checks that the code attribute was written with the new
		// length.
		ClassFile again = read(write(cf));
		assertArrayEquals(code, again.getCode(m));
		assertEquals(0, again.getExceptionTable(m).length);
		assertEquals(cf.getMethodCount(), again.getMethodCount());
	}

	private static int indexOf(ClassFile cf, String method) {
		String[] names = cf.getMethodNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(method)) return i;
		}
		throw new AssertionError(method);
	}

	@Test
	public void editedConstantsAreFoundByTheirNewValue() throws Exception {
		ClassFile cf = read(ClassFileFixture.class);
		int u = cf.addConstant(new Utf8Constant("before"));
		cf.setUtf8Constant(u, "after");
		// After an edit, adding the new value returns the edited index instead of a new entry, so
		// the lookup follows the edited value.
		assertEquals(u, cf.addConstant(new Utf8Constant("after")));
		int i = cf.addConstant(Integer.valueOf(-5));
		cf.setIntegerConstant(i, -6);
		assertEquals(i, cf.addConstant(Integer.valueOf(-6)));
		int f = cf.addConstant(Float.valueOf(0.25f));
		cf.setFloatConstant(f, 0.5f);
		assertEquals(f, cf.addConstant(Float.valueOf(0.5f)));
		int l = cf.addConstant(Long.valueOf(7));
		cf.setLongConstant(l + 1, 8);
		assertEquals(l, cf.addConstant(Long.valueOf(8)));
		int d = cf.addConstant(Double.valueOf(0.125));
		cf.setDoubleConstant(d, 0.75);
		assertEquals(d, cf.addConstant(Double.valueOf(0.75)));
	}

	@Test
	public void renamedSuperClassFreesItsOldName() throws Exception {
		ClassFile cf = read(ClassFileFixture.class);
		// The name is given in dotted form, yet adding the slash form below does not grow the
		// pool.
		cf.setSuperClassName("java.util.Hashtable");
		int count = cf.getConstantPoolCount();
		cf.addConstant(new TypeRef("java/util/Hashtable"));
		assertEquals(count, cf.getConstantPoolCount());
		// Adding java/lang/Object again yields a class constant with that name.
		assertEquals("java/lang/Object", cf.getConstantClassName(cf.addConstant(new TypeRef("java/lang/Object"))));
	}

	@Test
	public void nonClassFileFailsOnTheMagicNumber() {
		try {
			// These are the four leading bytes of a zip or jar file, which the message shows as
			// 0x504b0304.
			read("PK\003\004 not a class".getBytes());
			fail();
		} catch (IOException e) {
			assertEquals("Invalid classfile magic number: expected 0xCAFEBABE, found 0x504b0304", e.getMessage());
		}
	}

	// --- disassembling and assembling

	@Test
	public void everyMethodReassemblesToTheSameCode() throws Exception {
		StringBuilder fixtureText = new StringBuilder();
		for (File f : classFiles()) {
			ClassFile cf = read(Files.readAllBytes(f.toPath()));
			for (int m = 0; m < cf.getMethodCount(); m++) {
				int[] code = cf.getCode(m);
				// Methods without code are skipped.
				if (code == null) continue;
				String text = new BytecodePrinter(cf).disassemble(code);
				// On a mismatch, the message shows the file, the method and the full listing.
				assertArrayEquals(f.getName() + " " + cf.getMethodName(m) + "\n" + text, code, assemble(cf, text));
				if (f.getName().startsWith("ClassFileFixture")) fixtureText.append(text).append('\n');
			}
		}
		// Each fragment proves that one fixture construct survives disassembly, including the
		// string escapes and the ldc2_w form of the long and double constants.
		String[] expected = {"tableswitch", "lookupswitch", "wide&iinc", "invokeinterface java/util/Enumeration/hasMoreElements()Z 1",
			"multianewarray", "putfield ClassFileFixture/value Ljava/lang/Object;", "ldc \"x\\ty\"z\"", "ldc2_w 123456789012", "ldc2_w 2.5E300", "ldc 1.5"};
		for (int i = 0; i < expected.length; i++) {
			assertTrue(expected[i], fixtureText.indexOf(expected[i]) >= 0);
		}
	}

	@Test
	public void wideLoadsAndStoresReassemble() throws Exception {
		ClassFile cf = read(ClassFileFixture.class);
		// 196 21 1 44 is wide iload with index 1*256+44 = 300. 196 58 3 232 is wide astore with
		// index 3*256+232 = 1000. 196 132 1 0 128 0 is wide iinc with index 256 and constant
		// 0x8000, read as the signed value -32768.
		int[] code = {196, 21, 1, 44, 196, 58, 3, 232, 196, 132, 1, 0, 128, 0, 177};
		String text = new BytecodePrinter(cf).disassemble(code);
		assertEquals("  wide&iload 300\n  wide&astore 1000\n  wide&iinc 256 -32768\n  return", text);
		assertArrayEquals(code, assemble(cf, text));
	}

	@Test
	public void ldcOfANewConstantInALargePoolFails() throws Exception {
		ClassFile cf = read(Main.class);
		// With more than 256 entries, a newly added string lands above index 255, which ldc's
		// one-byte operand cannot hold.
		assertTrue(cf.getConstantPoolCount() > 256);
		try {
			assemble(cf, "ldc \"not yet pooled\"\nareturn");
			fail();
		} catch (Exception e) {
			// The new constant is the last pool entry, so its index is count - 1.
			assertEquals("Constant pool index too large for ldc: " + (cf.getConstantPoolCount() - 1), e.getMessage());
		}
	}

	@Test
	public void unknownMnemonicFailsAssembly() throws Exception {
		ClassFile cf = read(ClassFileFixture.class);
		try {
			assemble(cf, "iconst_0\nipush 3\nireturn");
			fail();
		} catch (Exception e) {
			// ipush is not a mnemonic in the opcode table.
			assertEquals("Token unexpected opcode: ipush", e.getMessage());
		}
	}
}
