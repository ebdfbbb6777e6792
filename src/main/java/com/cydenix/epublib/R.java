package com.cydenix.epublib;

public final class R {
    private R() {
    }
}
