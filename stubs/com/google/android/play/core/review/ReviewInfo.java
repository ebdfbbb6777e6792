// Stand-in for Play In-App Review's ReviewInfo: a ready review flow (carries nothing).
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
