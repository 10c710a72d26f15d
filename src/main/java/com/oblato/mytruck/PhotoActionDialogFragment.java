/*
 * Shows a dialog without a title that offers four choices for a photo: pick an existing one, take
 * a new one, remove it, or cancel. Each of the three photo choices calls the matching method on
 * the listener set through setPhotoActionDialogListener, if there is one, and then dismisses the
 * dialog. Cancel only dismisses.
 */
package com.oblato.mytruck;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

public class PhotoActionDialogFragment extends DialogFragment {

    private Button cancelButton;
    private RadioButton chooseExistingButton;
    private RadioButton takePictureButton;
    private RadioButton deleteButton;

    public static PhotoActionDialogFragment newInstance() {
        return new PhotoActionDialogFragment();
    }

    public PhotoActionDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_photo_action, container, false);

        // The title feature is turned off before the dialog's window receives any content, because
        // requestFeature has to be called before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        deleteButton = view.findViewById(R.id.popup_button_remove);
        chooseExistingButton = view.findViewById(R.id.popup_button_pick_photo);
        takePictureButton = view.findViewById(R.id.popup_button_take_photo);


        cancelButton = view.findViewById(R.id.popup_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        chooseExistingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing listener is tolerated: the choice is then dropped, but the dialog
                // still closes.
                if (mPhotoActionDialogListener != null) {
                    mPhotoActionDialogListener.onChooseExistingSelected();
                }
                dismiss();
            }
        });

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPhotoActionDialogListener != null) {
                    mPhotoActionDialogListener.onTakePictureSelected();
                }
                dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPhotoActionDialogListener != null) {
                    mPhotoActionDialogListener.onDeleteSelected();
                }
                dismiss();
            }
        });

        return view;
    }


    /**
     * Held only in this field and not saved in the arguments or instance state, so a fragment
     * recreated by the system has no listener until the setter is called again.
     */
    private PhotoActionDialogListener mPhotoActionDialogListener;

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface PhotoActionDialogListener {
        void onChooseExistingSelected();
        void onTakePictureSelected();
        void onDeleteSelected();
    }

    public void setPhotoActionDialogListener(PhotoActionDialogListener listener) {
        mPhotoActionDialogListener = listener;
    }




}
