/*
 * Binds pairings to truck rows for the list: each row shows the pairing's name, the vehicle model,
 * a stock picture chosen by model (replaced by the user's photo when one exists), and an alert
 * strip colored by the notification level. The list is held by reference and swapped as a whole
 * through setPairings; a null list counts as empty.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.mytruck.longrangeservice.models.Pairing;
import com.oblato.mytruck.longrangeservice.models.Pairings;

import java.util.List;

public class TruckListSectionAdapter extends ArrayAdapter<Pairing>{

    private static final String TAG = TruckListSectionAdapter.class.getName();

    private List<Pairing> mPairings;

    public TruckListSectionAdapter(Context context, Pairings pairings){
        // Resource id 0 and the superclass's own storage go unused; the count and items come from
        // mPairings through the overrides below.
        super(context, 0);

        mPairings = pairings;
    }

    public void setPairings(List<Pairing> pairings){
        mPairings = pairings;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPairings == null? 0: mPairings.size();
    }

    @Override
    public Pairing getItem(int position) {
        return mPairings.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; every field is rewritten below, including hiding the alert
        // strip, so nothing carries over from a previous pairing.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.view_truck_list_item, null);
        }
        TextView truckName = (TextView) convertView.findViewById(R.id.truck_name);
        TextView truckModel = (TextView) convertView.findViewById(R.id.truck_type);

        ImageView truckPhoto = (ImageView) convertView.findViewById(R.id.truck_user_photo_placeholder);
        View alertView = convertView.findViewById(R.id.alert);
        Pairing pairing = mPairings.get(position);
        String model = pairing.getVehicle().getModel();
        truckName.setText(pairing.getName());
        truckModel.setText(model);
        setTruckImage(model,truckPhoto);

        // The photo is requested at the user_photo_size dimension, truncated to whole pixels, for
        // both width and height.
        int dimenSize = (int)(getContext().getResources().getDimension(R.dimen.user_photo_size));
        Bitmap bitmap = pairing.getUserPhoto(dimenSize,dimenSize);
        if(bitmap != null) {
            truckPhoto.setImageBitmap(bitmap);
        }
        Pairing.NotificationLevel notificationLevel = pairing.getNotificationLevel();
        // ALERT shows the strip in the error color and WARNING in yellow; any other level hides
        // it.
        if (notificationLevel == Pairing.NotificationLevel.ALERT) {
            alertView.setVisibility(View.VISIBLE);
            alertView.setBackgroundColor(getContext().getResources().getColor(R.color.colorError));
        } else if (notificationLevel == Pairing.NotificationLevel.WARNING)
        {
            alertView.setVisibility(View.VISIBLE);
            alertView.setBackgroundColor(getContext().getResources().getColor(R.color.VolvoDashboardYellow));
        }
        else
        {
            alertView.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * FH16, FM and FMX have their own pictures, and any other model falls back to the FH picture;
     * the match is exact and case-sensitive.
     */
    private void setTruckImage(String model, ImageView image){
        switch (model){
            case "FH16":
                image.setImageResource(R.drawable.fh16_photo);
                break;
            case "FM":
                image.setImageResource(R.drawable.fm_photo);
                break;
            case "FMX":
                image.setImageResource(R.drawable.fmx_photo);
                break;
            default:
                image.setImageResource(R.drawable.fh_photo);
                break;
        }
    }

}
