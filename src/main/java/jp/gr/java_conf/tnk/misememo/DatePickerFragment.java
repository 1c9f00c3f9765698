/*
 * Shows a date picker dialog, preset from the arguments or to today. It sends the picked date,
 * parsed to a long, under "date" in an Intent with RESULT_OK and the target request code. The
 * Intent goes to the target fragment's onActivityResult, or, when there is no target, back to the
 * hosting activity through a one-shot pending result.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int year, month, day;
        Bundle args = getArguments();
        // A zero under "34" means no year was passed, so all three fields come from today.
        // Otherwise the values go to the dialog as they are, so "38" must hold a zero-based month,
        // as Calendar.MONTH does.
        if (args.getInt("34") == 0)
        {
            Calendar now = ShopTextUtils.now();

            year  = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            day   = now.get(Calendar.DATE);
        }
        else
        {
            year  = args.getInt("34");
            month = args.getInt("38");
            day   = args.getInt("39");
        }

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // The picker's month is zero-based, hence month + 1: year 7, month 0, day 5 becomes
        // "0007/01/05" before parsing.
        String yymmdd = String.format("%1$04d/%2$02d/%3$02d", year, month + 1, day);
        long date = ShopTextUtils.parseDate(yymmdd);
        Intent intent = new Intent();
        intent.putExtra("date", date);

        if (getTargetFragment() != null)
        {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        else
        {
            PendingIntent pendingResult = getActivity().createPendingResult(getTargetRequestCode(), intent,
                                                                            PendingIntent.FLAG_ONE_SHOT);
            try
            {
                pendingResult.send(Activity.RESULT_OK);
            }
            catch (PendingIntent.CanceledException ignored) { }
        }
    }
}
