// Part of the replacement for the floating-menu library, which no served package provides
// (see the README's list of stand-ins): one entry of the menu, a title and an icon.
package unnamed;

public class FabMenuItem {

    final String title;
    final int iconRes;

    public FabMenuItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
