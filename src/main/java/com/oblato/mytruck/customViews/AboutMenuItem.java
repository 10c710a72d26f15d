/*
 * Immutable row model for the about list: a title, an optional info line that the adapter hides
 * when null, and whether the row leads further.
 */
package com.oblato.mytruck.customViews;

public class AboutMenuItem {

    private String title;
    private String info;
    private boolean more;

    public AboutMenuItem(String title, String info, boolean more) {
        this.title = title;
        this.info = info;
        this.more = more;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public boolean hasMore() {
        return more;
    }
}
