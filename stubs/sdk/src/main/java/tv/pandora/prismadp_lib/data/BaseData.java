// Stand-in for the missing internals of the copied Prism ADP SDK (tv.pandora.prismadp_lib): the Parcelable base of the
// VAST data classes. It has no fields of its own; subclasses write theirs after calling super.
package tv.pandora.prismadp_lib.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseData implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public void readFromParcel(Parcel src) {
    }
}
