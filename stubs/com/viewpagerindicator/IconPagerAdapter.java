// Small working replacement of ViewPagerIndicator's IconPagerAdapter: a pager adapter that names an icon per page.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    /** The drawable shown for the page in an IconPageIndicator; selected state marks the current page. */
    int getIconResId(int index);

    int getCount();
}
