package com.zalvorio.musikdj2019;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist: an asset of the playlist's folder, a remote file or a live stream. */
public class AudioItem implements Parcelable {
	/** What a track is. Resource arrays spell it as the constant's name in lower case. */
	public enum TrackType {
		ASSET, DOWNLOAD, LIVE, FEED;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that the cache can download. */
	public boolean isDownloadable() {
		return type == TrackType.DOWNLOAD;
	}

	/** The uri is a web address that can be shared. */
	public boolean isStream() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A placeholder that is no track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public AudioItem copy() {
		AudioItem copy = new AudioItem(uri, title, description, type);
		copy.album = album;
		copy.artist = artist;
		copy.year = year;
		return copy;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/** The same track with the same uri, type and texts. */
	public boolean isSameAs(AudioItem o) {
		return o != null && type == o.type && TextUtils.equals(uri, o.uri) && TextUtils.equals(title, o.title)
				&& TextUtils.equals(description, o.description) && TextUtils.equals(album, o.album)
				&& TextUtils.equals(artist, o.artist) && TextUtils.equals(year, o.year);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
