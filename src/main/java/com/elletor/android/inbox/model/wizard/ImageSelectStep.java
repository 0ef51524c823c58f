/*
 * A wizard step that keeps the Uri of a chosen image, and it counts as done exactly when that Uri
 * is set. The Uri goes into a Parcel after the superclass state. createFragment opens the image
 * picker fragment with this step, so a picked image can be stored through setUri.
 */
package com.elletor.android.inbox.model.wizard;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.inbox.ui.fragment.wizard.ImagePickerFragment;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.ui.wizard.Step;

public class ImageSelectStep extends Step implements Parcelable {

    public static final Creator<ImageSelectStep> CREATOR = new Creator<ImageSelectStep>() {
        @Override
        public ImageSelectStep createFromParcel(Parcel in) {
            return new ImageSelectStep(in);
        }

        @Override
        public ImageSelectStep[] newArray(int size) {
            return new ImageSelectStep[size];
        }
    };
    private static final String ID = "ImageSelectStep";
    private Uri uri;

    public ImageSelectStep(Uri uri) {
        super(ID);
        this.uri = uri;
    }

    protected ImageSelectStep(Parcel in) {
        super(in);
        // The read order mirrors writeToParcel, with superclass fields first and then the Uri,
        // which comes back null if none was chosen.
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public boolean isDone() {
        return uri != null;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AbstractWizardFragment createFragment() {
        return ImagePickerFragment.newInstance(this);
    }
}
