import javax.microedition.lcdui.Image;

/**
 * Saves the editor screen as a PNG file in the folder the file browser shows, then reports the
 * path on the editor (ending the "saving" message that MethodEditor shows without a time limit).
 */
final class ScreenshotSaver implements Runnable {
	private MethodEditor owner;

	ScreenshotSaver(MethodEditor owner) {
		this.owner = owner;
	}

	public final void run() {
		IconResources editor = this.owner.editor;
		try {
			Image image = Image.createImage(editor.getWidth(), editor.getHeight());
			// drawContent, not paint, which would also draw the message bubble
			editor.drawContent(image.getGraphics());
			String path = this.owner.app.startScreen.currentPath + "screenshot" + System.currentTimeMillis() + ".png";
			if (FileUtil.writeBytes(path, PngEncoder.toPng(image))) {
				editor.showMessage(path);
			} else {
				editor.showMessage(Main.strings.getString(154) + ": " + path);
			}
		} catch (Throwable e) {
			editor.showMessage(e.toString());
		}
	}
}
