// Stand-in for Play's in-app review service: the token of a granted review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
