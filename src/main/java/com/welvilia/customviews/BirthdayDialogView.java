package com.welvilia.customviews;

import android.content.Context;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding2.view.RxView;
import com.welvilia.R;

import io.reactivex.Observable;

import org.joda.time.DateTime;

/**
 * A date picker with submit and close buttons, exposed as click streams.
 */
public class BirthdayDialogView extends FrameLayout {
    @BindView(R.id.submit)
    Button submit;
    @BindView(R.id.x)
    ImageButton x;
    @BindView(R.id.datePicker)
    DatePicker datePicker;

    public BirthdayDialogView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.birthday_dialog, this);
        ButterKnife.bind(this);
    }

    /**
     * Emits the picked day at local midnight on every submit click. DatePicker months start at 0,
     * joda-time's at 1.
     */
    public Observable<DateTime> observeClickSubmit() {
        return RxView.clicks(submit).map(o -> new DateTime(datePicker.getYear(),
                datePicker.getMonth() + 1, datePicker.getDayOfMonth(), 0, 0));
    }

    public Observable<Object> observeClickX() {
        return RxView.clicks(x);
    }
}
