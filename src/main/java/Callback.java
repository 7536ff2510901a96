/**
 * Error, navigation, help, about and scrolling actions a screen can request.
 */
public interface Callback {

   public abstract void showError(String msg);

   public abstract void goBack();

   public abstract void showHelp();

   public abstract void showAbout();

   public abstract void scrollBy(int amount);

   public abstract void scrollTo(int position);
}
