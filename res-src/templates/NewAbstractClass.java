/** Template "Abstract class" (main.res record 2). */
public abstract class NewAbstractClass {
    public abstract void run();
}
