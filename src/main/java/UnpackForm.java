import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Formulaire de décompression et de recherche de texte
 */
public final class UnpackForm extends Form implements Runnable {

	/**
	 * Chemin du fichier source.
	 */
	private String sourcePath;

	/**
	 * Texte cherché dans les fichiers de classes.
	 */
	private String searchText;

	/**
	 * Indique si la recherche porte sur le code désassemblé des méthodes.
	 */
	private boolean searchMethodCode;

	/**
	 * Sortir de la boucle de décompression.
	 */
	public volatile boolean stopped = false;

	/**
	 * Création d'un formulaire de décompression.
	 * 
	 * @param sourcePath
	 *            chemin du fichier jar
	 * @param searchText
	 *            texte recherché
	 * @param searchMethodCode
	 *            rechercher le texte dans le code désassemblé des méthodes
	 */
	public UnpackForm(String sourcePath, String searchText,
			boolean searchMethodCode) {
		super(Main.strings.getString(213));
		this.sourcePath = sourcePath;
		this.searchText = searchText;
		this.searchMethodCode = searchMethodCode;
		// Unpacking runs on its own thread so the form stays responsive; setting stopped ends the
		// loop at the next entry.
		new Thread(this).start();
	}

	/**
	 * Ouvrir un flux pour l'écriture.
	 * 
	 * @param path
	 *            chemin du fichier ou du répertoire
	 * @return flux à écrire, ou null pour un répertoire
	 */
	private static OutputStream openOutputFile(String path) throws IOException {
		FileConnection fileConnection = (FileConnection) Connector
				.open("file:///" + path);
		if (path.endsWith("/")) {
			try {
				if (!fileConnection.exists())
					fileConnection.mkdir();
			} finally {
				fileConnection.close();
			}
			return null;
		}

		if (!fileConnection.exists()) {
			fileConnection.create();
		} else {
			// An existing file is deleted and recreated so that a shorter new content leaves no
			// old trailing bytes.
			fileConnection.delete();
			fileConnection.create();
		}

		OutputStream outputStream = fileConnection.openOutputStream();
		// The returned stream stays usable after its connection is closed, as with any Generic
		// Connection Framework connection.
		fileConnection.close();
		return outputStream;

	}

	/**
	 * Vérifier qu'un nom d'entrée reste dans le répertoire de décompression.
	 * 
	 * @param name
	 *            nom de l'entrée dans l'archive
	 * @return true si aucun segment du nom ne remonte au répertoire parent
	 */
	private static boolean staysInFolder(String name) {
		int start = 0;
		int length = name.length();
		// The loop runs up to length so the segment after the last separator is checked too;
		// "a/../b" and "a\.." fail, "a/..b" passes.
		for (int i = 0; i <= length; i++) {
			if (i == length || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (name.substring(start, i).equals(".."))
					return false;
				start = i + 1;
			}
		}
		return true;
	}

	public final void run() {
		ZipInputStream jarFile = null;
		DataInputStream fromJar = null;
		OutputStream toDisk = null;
		unpack: try {
			String path = sourcePath;
			try {
				FileConnection fileConnection = (FileConnection) Connector
						.open("file:///" + path);
				InputStream inputStream = fileConnection.openInputStream();
				fileConnection.close();
				jarFile = new ZipInputStream(new PrefetchInputStream(
						inputStream));

				// nombre de correspondances trouvées
				int count = 0;

				this.append(Main.strings.getString(214) + path + "\n"
						+ Main.strings.getString(215) + this.searchText + "\n"
						+ Main.strings.getString(216));
				try {
					// With no dot, lastIndexOf gives -1 and substring throws, so the suffix is
					// appended to the whole path; "/e/app.jar" gives "/e/app_unpack/".
					int pos = path.lastIndexOf('.');
					path = path.substring(0, pos) + "_unpack/";
				} catch (Exception e) {
					path += "_unpack/";
				}

				// informations sur l'avancement du travail
				StringItem state = new StringItem("", "");
				this.append(state);

				while (true) {
					// lire une entrée
					ZipEntry entry = jarFile.getNextEntry();
					if (entry == null)
						break;

					// arrêt demandé : fermer les flux sans afficher de bilan
					if (this.stopped)
						break unpack;

					// ignorer les répertoires
					if (entry.getName().endsWith("/"))
						continue;

					String name = entry.toString();
					if (!staysInFolder(name))
						continue;
					this.setTitle(name);

					if (name.endsWith(".class")) {
						// décompresser
						state.setText(name + Main.strings.getString(213));
						byte[] buffer = new byte[4096];
						ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(8192);
						while (true) {
							int read = jarFile.read(buffer, 0, buffer.length);
							if (read == -1)
								break;

							outputBuffer.write(buffer, 0, read);
						}

						// tester si le fichier contient le texte recherché
						byte[] classBytes = outputBuffer.toByteArray();
						int classSize = outputBuffer.size();
						fromJar = new DataInputStream(new LimitedByteArrayStream(classBytes, classSize));
						boolean contains = false;

						if (this.searchMethodCode) {
							// analyser le fichier de classe
							ClassFile classFile = new ClassFile();
							classFile.read(fromJar);
							fromJar.close();

							// rechercher le texte dans le code désassemblé des méthodes
							String[] methodNames = classFile.getMethodNames();
							BytecodePrinter bytecodePrinter = new BytecodePrinter(
									classFile);
							for (int i = 0; i < methodNames.length; i++) {
								// Methods without indexes are skipped, and the search stops at the
								// first matching method.
								int[] indexes = classFile.getCode(i);
								if (indexes != null) {
									String bytecode = bytecodePrinter
											.disassemble(indexes);
									if (bytecode.indexOf(searchText) != -1) {
										contains = true;
										break;
									}
								}
							}
						} else {
							// rechercher le texte dans le contenu de la classe
							contains = StringUtils.containsText(fromJar,
									searchText);
						}

						if (contains) {
							// The base folder is created first, then each parent in order, since
							// each call makes one level; "a/b/C.class" creates "a/" then "a/b/".
							openOutputFile(path);
							if (name.indexOf('/') != -1) {
								// créer la hiérarchie de répertoires
								String[] pathParts = Util.split(name,
										"/");
								String prefix = "";
								for (int i = 0; i < pathParts.length - 1; i++) {
									prefix = prefix + pathParts[i] + "/";
									openOutputFile(path + prefix);
								}
							}
							// extraire le fichier
							state.setText(name + Main.strings.getString(217));
							toDisk = openOutputFile(path + name);
							toDisk.write(classBytes, 0, classSize);
							toDisk.close();
							state.setText(name + Main.strings.getString(218));
							count++;
						}
					}
				}
				this.deleteAll();
				this.append((count == 0) ? Main.strings
						.getString(219) : Main.strings
						.getString(220)
						+ this.searchText
						+ Main.strings.getString(221)
						+ count
						+ Main.strings.getString(222)
						+ "\n" + Main.strings.getString(223) + path);
				jarFile.close();

			} catch (Exception e) {
				this.deleteAll();
				// An error replaces the progress display with its message.
				this.append(e.getMessage());
			}
		} finally {
			// A failure while closing is ignored.
			try {
				jarFile.close();
				fromJar.close();
				toDisk.close();
			} catch (Exception e) {
				// fermetures de flux ignorées
			}
		}
		// The title is reset to the search text after success, error or stop.
		this.setTitle(searchText);
	}
}
