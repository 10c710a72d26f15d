package com.oblato.mytruck;

import android.app.Fragment;
import android.content.Context;

import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Service;

import java.util.Observable;
import java.util.Observer;

/**
 * Base for screens that track one Pairing and observe pairing updates; setPairing and update both
 * use equals(), so the same vehicle is never reported as changed.
 */
public abstract class MyTruckFragment extends Fragment implements Observer {

    private MyTruckFragmentDelegate mFragmentDelegate;
    private Pairing mPairing;

    private MyTruckFragment mParent = null;
    private int mHierarchyLevel = 0;

    /**
     * Set the delegate that will be used to access the application's common services and resources.
     */
    public final void setFragmentDelegate(MyTruckFragmentDelegate fragmentDelegate) {
        mFragmentDelegate = fragmentDelegate;
    }

    /**
     * Gets the {@link MyTruckFragmentDelegate} so that this fragment may make calls that either
     * involve other fragments or that is interacting with the appliation as a whole.
     *
     * @return The delegate. {@code null} until a delegate has been set using
     * {@link #setFragmentDelegate(MyTruckFragmentDelegate)}.
     */
    public final MyTruckFragmentDelegate getFragmentDelegate() {
        return mFragmentDelegate;
    }

    /**
     * Set the pairing to operate on.
     */
    public final void setPairing(Pairing pairing) {
        // A null pairing is rejected unless the subclass overrides allowsNullPairing to return
        // true.
        if (pairing == null && !allowsNullPairing()) {
            throw new NullPointerException("Pairing must not be null for this fragment.");
        }

        // onPairingChanged fires only on a real change: null to value, value to null, or a value
        // no longer equal to the old one.
        if ((mPairing != null && !mPairing.equals(pairing)) ||
                (mPairing == null && pairing != null)) {

            mPairing = pairing;
            onPairingChanged(pairing);
        }
    }

    /**
     * Gets the {@link Pairing} set with {@link #setPairing(Pairing)}.
     *
     * @return The pairing or {@code null} if none set.
     */
    public final Pairing getPairing() {
        return mPairing;
    }

    /**
     * Override this method if the {@link Fragment} allows working without a pairing, ie
     * it would be possible for the user to navigate into the {@link Fragment} without having selected
     * a vehicle. For example: Instead of having a "please select a vehicle" button, some kind of
     * "add pairing" button may be displayed that would instead open the Vehicle Manager fragment,
     * from which a vehicle may be paired.
     */
    public boolean allowsNullPairing() {
        return false;
    }

    protected abstract void onPairingChanged(Pairing pairing);
    protected abstract void onPairingUpdated(Pairing pairing);

    public abstract String getTitle(Context context);
    public boolean hasUpdateButton () {return false;}

    public void updateData(){}

    public boolean shouldPopFragment(){return true;}

    public MyTruckFragment getParent() {
        return mParent;
    }

    /**
     * The level is parent's level plus one, fixed at this moment; passing null keeps the old level
     * rather than resetting it to 0.
     */
    public final void setParent(MyTruckFragment parent) {
        mParent = parent;
        if (parent != null) {
            mHierarchyLevel = parent.getHierarchyLevel() + 1;
        }
    }

    public final int getHierarchyLevel() {
        return mHierarchyLevel;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a Pairing equal to the held one counts; other objects and unrelated pairings are
        // ignored.
        if (data != null && data instanceof Pairing) {
            Pairing pairing = (Pairing)data;
            if (pairing.equals(mPairing)) {
                onPairingUpdated(pairing);
            }
        }
    }

    /**
     * Defaults to UNKNOWN; override to name the service group this screen represents.
     */
    public Service.ServiceTypeGroup notificationServiceTypeGroup() {
        return Service.ServiceTypeGroup.UNKNOWN;
    }
}
