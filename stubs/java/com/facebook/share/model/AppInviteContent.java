/*
 * Stand-in for the Facebook SDK's AppInviteContent: the app link and preview image an
 * AppInviteDialog is asked to show, built with its Builder.
 */
package com.facebook.share.model;

public final class AppInviteContent {

	private final String mApplinkUrl;
	private final String mPreviewImageUrl;

	private AppInviteContent(Builder builder) {
		mApplinkUrl = builder.mApplinkUrl;
		mPreviewImageUrl = builder.mPreviewImageUrl;
	}

	public String getApplinkUrl() {
		return mApplinkUrl;
	}

	public String getPreviewImageUrl() {
		return mPreviewImageUrl;
	}

	public static class Builder {
		private String mApplinkUrl;
		private String mPreviewImageUrl;

		public Builder setApplinkUrl(String applinkUrl) {
			mApplinkUrl = applinkUrl;
			return this;
		}

		public Builder setPreviewImageUrl(String previewImageUrl) {
			mPreviewImageUrl = previewImageUrl;
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(this);
		}
	}
}
