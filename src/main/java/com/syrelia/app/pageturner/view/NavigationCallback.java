package com.syrelia.app.pageturner.view;

/**
 * An entry of a navigation list (for example a highlight): what to show and where a tap leads.
 */
public interface NavigationCallback {

    String getTitle();

    String getSubtitle();

    void onClick();
}
