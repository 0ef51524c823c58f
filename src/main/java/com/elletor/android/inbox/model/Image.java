package com.elletor.android.inbox.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.ElletorImage;

/**
 * Image of a message. While it is not uploaded yet it is shown from its local Uri, which is kept
 * on the device only: it is parceled but neither sent nor cached.
 */
public class Image extends ElletorImage implements Parcelable {

  private transient Uri internalUri;

  public Image() {
    super();
  }

  /**
   * An image built from a local Uri has no url until setElletorImage fills it.
   */
  public Image(Uri internalUri) {
    this.internalUri = internalUri;
  }

  /**
   * Reads the base fields first, then the Uri, as writeToParcel writes them; both must change
   * together.
   */
  protected Image(Parcel in) {
    super(in);
    internalUri = in.readParcelable(Uri.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(internalUri, flags);
  }

  public static final Creator<Image> CREATOR = new Creator<Image>() {
    @Override
    public Image createFromParcel(Parcel in) {
      return new Image(in);
    }

    @Override
    public Image[] newArray(int size) {
      return new Image[size];
    }
  };

  public Uri getInternalUri() {
    return internalUri;
  }

  public void setInternalUri(Uri internalUri) {
    this.internalUri = internalUri;
  }

  public boolean hasInternalUri() {
    return internalUri != null;
  }

  /**
   * Takes over the url, size and colors of the uploaded image; the local Uri is kept.
   */
  public void setElletorImage(ElletorImage image) {
    // Copies field by field instead of replacing the object, so anyone holding this Image sees the
    // uploaded values.
    this.url = image.getRowUrl();
    this.originalWidth = image.getOriginalWidth();
    this.originalHeight = image.getOriginalHeight();
    this.colors = image.getColors();
  }
}
