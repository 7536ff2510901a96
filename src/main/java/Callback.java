/**
 * What the touch keyboard sends to its listener: typed text, backspace, enter, hide, and the
 * press and release of a pad key.
 */
public interface Callback {

   public abstract void typeText(String text);

   public abstract void backspace();

   public abstract void enter();

   public abstract void hideKeyboard();

   public abstract void pressKey(int keyCode);

   public abstract void releaseKey(int keyCode);
}
