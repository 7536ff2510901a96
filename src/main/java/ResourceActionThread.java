import javax.microedition.lcdui.AlertType;

/**
 * Assembles the given editor pages one after another, off the UI thread. The first failure is
 * reported and stops the run.
 */
final class ResourceActionThread extends Thread {
	private MethodEditor owner;
	private int[] methods;

	ResourceActionThread(MethodEditor owner, int[] methods) {
		this.owner = owner;
		this.methods = methods;
	}

	public final void run() {
		try {
			for (int i = 0; i < this.methods.length; i++) {
				this.owner.assembleMethod(this.methods[i]);
			}
		} catch (Exception e) {
			// The message already names the method and the byte offset.
			this.owner.app.showAlert(Main.strings.getString(154), e.getMessage(), AlertType.ERROR);
		}
	}
}
