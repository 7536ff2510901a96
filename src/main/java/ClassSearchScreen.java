/*
 * Searches every .class file under a directory tree on a background thread and lists the matching
 * files by their path relative to the root. The walk recurses through subdirectories, shows the
 * file being examined in the title, and puts the pattern back as the title when it finishes. A
 * file matches when its raw bytes contain the pattern text. In method mode it matches instead when
 * some method's code contains the assembled instruction sequence, or when its disassembly contains
 * the pattern. Setting cancelled from another thread stops the walk at the next directory entry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ClassSearchScreen
extends ChoiceList
implements Runnable
{
	private Image icon;
	private String rootPath;
	private String pattern;
	/**
	 * The search thread reads this before each entry while another thread sets it, hence volatile.
	 */
	public volatile boolean cancelled;
	private boolean matchMethods;
	
	public ClassSearchScreen(String path, String pattern, Image icon,
							 boolean methods)
	{
		super("Path："+path);
		rootPath=path;
		this.pattern=pattern;
		
		this.icon=icon;
		matchMethods=methods;
		setCounterMode(1);
		(new Thread(this)).start();
	}
	
	public void run()
	{
		searchDirectory(rootPath);
		setTitle(pattern);
	}
	
	// Returns the file name when the class file contains the pattern, otherwise null
	private String findMatch(String filename, String pattern)
	{
		ClassFile cf;
		String[] words;
		Assembler assembler;
		int[] bytes;
		int[] code;
		BytecodePrinter bp;
		int i;
		int count;
		Connection conn=null;
		InputStream in=null;
		try
		{
			conn=Connector.open("file:///"+filename,
										   Connector.READ);
			FileConnection file=(FileConnection) conn;
			in=file.openInputStream();
			
			conn.close();
			
			DataInputStream din=new DataInputStream(in);
			
			if (matchMethods)
			{
				cf=new ClassFile();
				cf.read(din);
				
				assembler=null;
				
				// Only a pattern of several words whose first word has a nonzero getOpcode result
				// is assembled and matched as a sequence. If assembly throws, the pattern is
				// matched as text against each method's disassembly instead.
				if ((words=Util.split(pattern.trim(),
											  " ")).length>1&&
					OpcodeTable.getOpcode(words[0])!=0)
				{
					assembler=new Assembler(cf);
					try
					{
						assembler.assemble(pattern);
					}
					catch (Exception e)
					{
						assembler=null;
					}
				}
				
				// Compares whole code arrays, so operands must match value for value as well as
				// opcodes.
				if (assembler!=null)
				{
					code=assembler.getCode();
					count=cf.getMethodCount();
					for (i=0;i<count;i++)
					{
						bytes=cf.getCode(i);
						if (bytes!=null&&
							StackSearchTask.containsSequence(bytes,
															 code))
						{
							in.close();
							din.close();
							
							return filename;
						}
					}
				}
				else
				{
					bp=new BytecodePrinter(cf);
					count=cf.getMethodCount();
					for (i=0;i<count;i++)
					{
						bytes=cf.getCode(i);
						if (bytes!=null&&
							bp.disassemble(bytes).indexOf(pattern)!=-1)
						{
							in.close();
							din.close();
							
							return filename;
						}
					}
				}
			}
			else
			{
				if (StringUtils.containsText(din,pattern))
				{
					in.close();
					din.close();
					
					return filename;
				}
			}
			
			in.close();
			din.close();
		}
		catch (Exception e)
		{}
		finally
		{
			// Any read or parse failure ends in the empty catch, so an unreadable file counts as
			// no match; the finally closes the stream and the connection on every path.
			FileUtil.close(in);
			FileUtil.close(conn);
		}
		
		return null;
	}
	
	private static String[] listEntries(String dir)
	{
		Connection conn=null;
		try
		{
			conn=Connector.open("file:///"+dir,
										   Connector.READ);
			FileConnection file=(FileConnection) conn;
			
			if (file.exists())
			{
				// FileConnection lists subdirectories with a trailing slash, which searchDirectory
				// uses to recurse; true includes hidden entries.
				Enumeration e=file.list("*",true);
				
				Vector lst=new Vector(0,1);
				
				while (e.hasMoreElements())
				{
					lst.addElement(e.nextElement());
				}
				
				String[] ret=new String[lst.size()];
				lst.copyInto(ret);
				
				return ret;
			}
			else
			{
				conn.close();
			}
			
			return null;
		}
		catch (IOException ex)
		{
			return null;
		}
		finally
		{
			FileUtil.close(conn);
		}
	}
	
	private void searchDirectory(String dir)
	{
		int i;
		try
		{
			String file;
			String cls;
			// A missing or unreadable directory gives null, whose length access throws into the
			// catch below, so that subtree is skipped.
			String[] dirfiles=listEntries(dir);
			
			for (i=0;i<dirfiles.length;i++)
			{
				if (cancelled)
				{
					return;
				}
				
				// Subdirectory paths keep their trailing slash, so appending the relative entry
				// name gives the full path.
				file=dir+dirfiles[i];
				if (file.endsWith("/"))
				{
					searchDirectory(file);
				}
				else if (file.endsWith(".class"))
				{
					setTitle(file.substring(rootPath.length()));
					
					cls=findMatch(file,pattern);
					if (cls!=null)
					{
						append(cls.substring(rootPath.length()),
								icon);
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}
}
