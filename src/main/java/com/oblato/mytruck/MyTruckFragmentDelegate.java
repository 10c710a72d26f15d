package com.oblato.mytruck;

import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.Pairing;

import java.util.Observer;

/**
 * This interface routes calls from the {@link MyTruckFragment} to the common application service
 * or component that generally is expected to exist only once for the whole application, like the
 * {@link MainActivity}. This is because the MyTruckFragment is expected to handle problems without
 * showing error messages directly, but rather msut delegate that to a component that is able to
 * display messages in the name of the application. This also applies to starting activities,
 * services, providers, receivers etc.
 */
public interface MyTruckFragmentDelegate {

    /**
     * Pushes a new {@link MyTruckFragment} onto the stack of {@link Fragment}s being displayed.
     *
     * @param fragment The new {@link MyTruckFragment} to display.
     */
    void pushFragment(MyTruckFragment fragment);

    /**
     * Pushes a new {@link MyTruckFragment} onto the stack of {@link Fragment}s being displayed.
     * The parent is set another fragment (meaning it's not the fragment that existed in the stack
     * at the previous time). The chain of parents specifies a hierarchy of fragments who, when
     * going one level back, revert the application in its entirety to the state in which the hierarchy
     * fragment was active. The hierarchy can be used to determine if the left navigation panel
     * should be available (navigation left is enabled if the hierarchy level is 0, i e it belongs
     * to a top level fragment introduced through the navigation menu). The hierarchy is also used
     * to determine if local pushFragment methods may be executed and how they will behave; if the
     * hierarchy level is 0, the pushFragment(fragment) method must be called instead.
     *
     * @param fragment The new {@link MyTruckFragment} to display.
     * @param parent The parent of the new fragment or the current fragment in the case the fragment
     *               is to become another parent. The parent must be in the chain of fragments somewhere
     *               below, if already added.
     */
    void pushFragment(MyTruckFragment fragment, MyTruckFragment parent);


    /**
     * Pops the current fragment, returning to the previous fragment. If there is no fragment to
     * pop, no operation occurs.
     *
     * @return {@code true} if a pop operation was carried out, {@code false} if there was
     * no fragment to pop.
     */
    boolean popFragment();

    /**
     * Single access point to the LongRangeService for fragments, which are not expected to hold
     * their own reference.
     */
    LongRangeService getLongRangeService();
    /**
     * The parentFragment arguments name the fragment making the request, used as the hierarchy
     * anchor for any fragment pushed in response.
     */
    void selectPairing(MyTruckFragment parentFragment, Pairing pairing);
    void removePairing(MyTruckFragment parentFragment, Pairing pairing);
    void changeNameForPairing(MyTruckFragment parentFragment, Pairing pairing);
    void pickPhotoForPairing(MyTruckFragment parentFragment, Pairing pairing);
    /**
     * Observers registered here receive Pairing objects through Observer.update; every add needs a
     * matching deletePairingObserver or the observer stays registered.
     */
    void addPairingObserver(Observer pairingObserver);
    void deletePairingObserver(Observer pairingObserver);
    /**
     * updateInitiator identifies which fragment caused the change, so listeners can tell their own
     * update apart from another fragment's.
     */
    void notifyPairingUpdated(MyTruckFragment updateInitiator, Pairing pairing);
    void setHomeAsUpEnabled(boolean enabled);
    /**
     * Three overloads take titles, messages and button texts either as resource ids or as already
     * resolved strings.
     */
    void showDialog(int titleResourceId, int messageResourceId, int positiveButtonTextResourceId);
    void showDialog(String title, String message, String positiveButtonText);
    void showDialog(int titleResourceId, String message, int positiveButtonTextResourceId);

    /**
     * The refresh button state is held by the delegate, so one fragment's setting is seen by the
     * next fragment shown.
     */
    boolean isRefreshButtonEnabled();
    void setRefreshButtonEnabled(boolean enabled);

    /**
     * Drawer visibility is controlled here rather than inside fragments, in line with the top
     * level navigation rule above.
     */
    void showDrawer();
    void hideDrawer();

}
