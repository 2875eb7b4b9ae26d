/*
 * A track's identity (uri, title, description, type) is final, while its tag fields can be filled
 * in later; tracks are compared by type, uri and title rather than as objects. writeToParcel and
 * CREATOR must keep the same field order, since fields are read back by position.
 */
package com.selvario.kou.samo_zaein;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a remote audio file or a live stream, with the
 * texts shown for it. It is Parcelable so that screens keep it across recreation and hand it to
 * services in intents.
 */
public class AudioItem implements Parcelable {

    /** Where a track lives, parsed from the values of the screens' track-type arrays. */
    public enum Type {
        /** A file under assets/&lt;playlist folder&gt;/; the uri is its name there. */
        ASSET,
        /** An audio file on the web; the uri is its http(s) URL. */
        REMOTE,
        /** A live (Shoutcast) stream; the uri is its URL. */
        LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** "asset", "remote" or "live" in any case; null for any other value. */
        static Type parse(String name) {
            // Locale.US keeps upper-casing independent of the device's language. For example, "
            // Remote " trims and upper-cases to "REMOTE", giving REMOTE, while null or "" gives
            // null.
            String upper = (name == null) ? "" : name.trim().toUpperCase(Locale.US);
            for (Type type : values()) {
                if (type.name().equals(upper)) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    /** Tags of the track, null until something fills them in. */
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track; it matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which can be downloaded into the cache; live streams cannot. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** True when the uri is a web URL that can be shared with the title. */
    public boolean hasShareableUrl() {
        String url = (uri == null) ? "" : uri.toLowerCase(Locale.US);
        return !isAsset() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The same track: same type, uri and title. */
    public boolean matches(AudioItem other) {
        // description and the tags are left out, so the same track with new tags still matches;
        // TextUtils.equals treats two null uris or titles as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /** Like {@link #matches}, for items that may be null; two nulls are the same. */
    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        // For example, (null, null) is true, (null, item) and (item, null) are false, and two
        // distinct objects with the same type, uri and title are true.
        return (first == second) || ((first != null) && first.matches(second));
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
        // type goes by name, which CREATOR turns back with valueOf, so a parcel written under a
        // Type name that no longer exists cannot be read.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: uri, title, description, type, then the
            // three tags.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
