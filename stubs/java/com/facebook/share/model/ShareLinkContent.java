/*
 * Stand-in for the Facebook SDK's ShareLinkContent: the link a ShareDialog is asked to show, built
 * with its Builder.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK's class, which extends ShareContent and is Parcelable, this stub only holds the
 * values its Builder set.
 */
public final class ShareLinkContent {

	private final String mContentTitle;
	private final String mContentDescription;
	private final Uri mContentUrl;
	private final Uri mImageUrl;

	private ShareLinkContent(Builder builder) {
		mContentTitle = builder.mContentTitle;
		mContentDescription = builder.mContentDescription;
		mContentUrl = builder.mContentUrl;
		mImageUrl = builder.mImageUrl;
	}

	public String getContentTitle() {
		return mContentTitle;
	}

	public String getContentDescription() {
		return mContentDescription;
	}

	public Uri getContentUrl() {
		return mContentUrl;
	}

	/** Null when none was set. */
	public Uri getImageUrl() {
		return mImageUrl;
	}

	public static class Builder {
		private String mContentTitle;
		private String mContentDescription;
		private Uri mContentUrl;
		private Uri mImageUrl;

		public Builder setContentTitle(String contentTitle) {
			mContentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			mContentDescription = contentDescription;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			mContentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			mImageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
