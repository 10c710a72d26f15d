/*
 * Shows the alarm trigger history of the current pairing in a list. onCreateView builds the view
 * and adapter once and keeps them in fields; a later call reuses the kept view. Building the view
 * and a pairing change both call reload, which fetches alarm triggers for the pairing's VIN
 * through the long-range service and passes each response to the adapter. Only one request is held
 * at a time: reload cancels the previous one, and onFinished clears the field and hides the
 * loading text. onDestroyView detaches the kept view so the next onCreateView can attach it again.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.ILongRangeRequestListener;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeRequestException;
import com.oblato.mytruck.longrangeservice.LongRangeService;
import com.oblato.mytruck.longrangeservice.models.AlarmTriggerNotifications;
import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Service;
import com.oblato.mytruck.longrangeservice.requests.AlarmTriggersRequest;

public class AlarmHistoryFragment extends MyTruckFragment
{
    private static final String TAG = AlarmHistoryFragment.class.getName();

    private View mView;

    private ListView mListView;
    /**
     * Created in onCreateView, so it stays null until the view exists; onPairingChanged relies on
     * that.
     */
    private AlarmHistoryAdapter mAlarmHistoryAdapter;
    /**
     * The request in flight, or null when none is running.
     */
    private AlarmTriggersRequest mAlarmHistoryRequest;
    private TextView mLoadingTextView;
    private TextView mNoAlarmTextView;

    public AlarmHistoryFragment()
    {
        // Required empty public constructor
    }

    public String getTitle(Context context)
    {
        return context.getString(R.string.alarmHistoryViewTitle);
    }

    @Override
    protected void onPairingChanged(Pairing pairing)
    {
        // Before the view is built there is no adapter or loading text to update, so the change is
        // ignored. The reload in onCreateView then loads data for whatever pairing is current.
        if (null == mAlarmHistoryAdapter)
            return;

        // Emptied first so the old pairing's alarms are not left showing if reload returns early,
        // for example when the new pairing lacks the alarm service.
        mAlarmHistoryAdapter.clear();

        reload();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        if (null != savedInstanceState)
            return null;

        // The kept view is reused rather than inflated again, and reload refreshes its data.
        if (null != mView)
        {
            reload();
            return mView;
        }

        mAlarmHistoryAdapter = new AlarmHistoryAdapter(getActivity(), 0);
        mView = layoutInflater.inflate(R.layout.fragment_alarm_history, viewGroup, false);
        mListView = (ListView)mView.findViewById(R.id.history_list);
        mListView.setAdapter(mAlarmHistoryAdapter);

        mLoadingTextView = (TextView) mView.findViewById(R.id.loading);
        // Stays hidden until reload starts a request.
        mLoadingTextView.setVisibility(View.INVISIBLE);

        mNoAlarmTextView = (TextView) mView.findViewById(R.id.empty_history_textview);
        // The list shows this text view whenever the adapter holds no rows.
        mListView.setEmptyView(mNoAlarmTextView);

        reload();

        return mView;
    }

    @Override
    public View getView()
    {
        return mView;
    }

    private void reload()
    {
        // Each guard below returns without touching the list or the loading text, so a pairing
        // with no vehicle or no alarm trigger service keeps whatever the adapter last held.
        if (null == getPairing())
            return;

        if (null == getPairing().getVehicle())
            return;

        LongRangeService longRangeService = getFragmentDelegate().getLongRangeService();

        if (!getPairing().hasService(Service.ServiceType.ALARM_TRIGGER_NOTIFICATIONS))
            return;

        // Cancels the previous request before a new one replaces it in the field.
        if (null != mAlarmHistoryRequest)
            mAlarmHistoryRequest.cancel(true);

        mLoadingTextView.setVisibility(View.VISIBLE);

        mAlarmHistoryRequest = longRangeService.getAlarmTriggers(getPairing().getVin(),0L);
        mAlarmHistoryRequest.setListener(new ILongRangeRequestListener<AlarmTriggerNotifications>()
        {
            @Override
            public void onUpdate(AlarmTriggerNotifications response, boolean finishingUpdate)
            {
                // May run more than once per request; finishingUpdate is not checked, so cached
                // data is shown too.
                mAlarmHistoryAdapter.reload(getPairing(),response);
            }

            @Override
            public void onCancelled()
            {
            }

            @Override
            public boolean handleError(LongRangeHttpRequest request, LongRangeRequestException e)
            {
                Log.e(TAG,"Error while fetching alarm history data request", e);
                return false;
            }

            @Override
            public void onFinished()
            {
                // Clearing the field means the next reload has no finished request to cancel.
                mAlarmHistoryRequest = null;
                mLoadingTextView.setVisibility(View.INVISIBLE);
            }
        });
        mAlarmHistoryRequest.execute();
    }

    @Override
    protected void onPairingUpdated(Pairing pairing)
    {
    }

    @Override
    public void onDestroyView()
    {
        // The same view is handed back on each onCreateView, and Android refuses to add a view
        // that still has a parent, so it is detached here.
        if (null != mView && null != mView.getParent())
            ((ViewGroup)mView.getParent()).removeView(mView);

        super.onDestroyView();
    }

    @Override
    public Service.ServiceTypeGroup notificationServiceTypeGroup()
    {
        return Service.ServiceTypeGroup.ALARM;
    }
}
