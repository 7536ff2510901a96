/** Template "Interface" (main.res record 1). */
public interface NewInterface {
    void run();
}
