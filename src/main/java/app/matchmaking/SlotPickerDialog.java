/*
 * Offers a person's proposed time slots as a single-choice dialog and books one through the
 * matchmaking API. The first slot is preselected, and tapping a row only records it. The booking
 * result goes to the SuccessListener on success; connection failures and server errors appear as
 * alerts. The release request's outcome is ignored in every case.
 */
package app.matchmaking;

import util.Alerts;

import model.MatchmakingPerson;
import model.TimeSlot;

import api.MatchmakingApi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.eyeled.android.eyeguidecf.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists the time slots for a meeting request. OK books the chosen slot. The Cancel button or
 * cancelling the dialog releases the hold on the person's slot.
 */
public class SlotPickerDialog extends DialogFragment {
    /**
     * Raw list cast to TimeSlot on each use; onCreateDialog reads element 0, so it must hold at
     * least one slot.
     */
    private List slots;
    private MatchmakingPerson person;
    /**
     * Starts as the first slot, is changed by row taps and is read by confirmSlot.
     */
    private TimeSlot selectedSlot;

    private SuccessListener listener;

    public SlotPickerDialog(List slots, MatchmakingPerson person, SuccessListener listener) {
        this.slots = slots;
        this.person = person;
        this.listener = listener;
    }

    /**
     * For the framework's re-creation. The slots, person and listener are not kept, so the
     * re-created picker closes; the user asks for the slots again.
     */
    public SlotPickerDialog() {
    }

    /**
     * All three callback outcomes are ignored; the dialog does not wait for or report the release.
     */
    private void releaseHold() {
        MatchmakingApi.releaseSlot(this.getActivity(), this.person, new network.RequestCallback() {
            @Override
            public void onResult(String response) {

            }

            @Override
            public void onException(Exception ex) {

            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * which is the tapped row index, which matches the slots order because slotDates is built in
     * that order.
     */
    private void onSlotSelected(DialogInterface dialog, int which) {
        this.selectedSlot = (TimeSlot) this.slots.get(which);
    }

    private void confirmSlot(DialogInterface dialog, int which) {
        this.bookSlot(this.selectedSlot);
    }

    private void onDeclined(DialogInterface dialog, int which) {
        releaseHold();
    }

    private void bookSlot(TimeSlot slot) {

        // Only a successful response calls the listener; the two failure paths just show an alert.
        MatchmakingApi.bookSlot(this.getActivity(), this.person, slot, new network.RequestCallback() {
            @Override
            public void onResult(String response) {
                listener.onSuccess();
            }

            @Override
            public void onException(Exception ex) {
                Alerts.showConnectionError(getActivity());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Alerts.showError(getActivity(), errorMsg);
            }
        });
    }

    /**
     * slots is null only after re-creation through the no-arg constructor. Turning off showsDialog
     * keeps onCreateDialog, which needs the list, from being used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.slots == null) {
            this.setShowsDialog(false);
            this.dismissAllowingStateLoss();
        }
    }

    /**
     * Back or an outside touch releases the hold, as the Cancel button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        releaseHold();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each row reads as the start date, the start time and the end time, for example "<date>
        // 09:00 - 09:30", in the default locale and time zone.
        String[] slotDates = new String[this.slots.size()];
        DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat fmtTime = new SimpleDateFormat("HH:mm");

        // Matches the checked row 0, so OK without any tap books the first slot.
        this.selectedSlot = (TimeSlot) this.slots.get(0);

        for (int i = 0; i < slots.size(); i++) {
            slotDates[i] = fmtDate.format(((TimeSlot)slots.get(i)).getStart().getTime()) + " " +
                           fmtTime.format(((TimeSlot)slots.get(i)).getStart().getTime()) + " - " +
                           fmtTime.format(((TimeSlot)slots.get(i)).getEnd().getTime());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.requireActivity());
        builder.setTitle("Pick slot")
                .setSingleChoiceItems(slotDates, 0, this::onSlotSelected)
                .setPositiveButton(R.string.ok, this::confirmSlot)
                .setNegativeButton(R.string.cancel, this::onDeclined);

        return builder.create();
    }

    /**
     * Called once a booking request gets a successful response.
     */
    public interface SuccessListener {
        public void onSuccess();
    }
}
