/** Template "Class" (main.res record 0); the file browser renames it on "New". */
public class NewClass {
    public static void main(String[] args) {
    }
}
