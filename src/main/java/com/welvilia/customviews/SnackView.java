/*
 * A frame layout that inflates the snackview layout into itself, binds its close, camera and
 * gallery buttons, and exposes each button's clicks as an Observable. Binding must follow
 * inflation, because the buttons exist only after it.
 */
package com.welvilia.customviews;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding2.view.RxView;
import com.welvilia.R;

import io.reactivex.Observable;

public class SnackView extends FrameLayout {
    @BindView(R.id.x)
    ImageButton x;
    @BindView(R.id.camera)
    ImageButton camera;
    @BindView(R.id.gallery)
    ImageButton gallery;

    public SnackView(@NonNull Context context) {
        super(context);
        inflate(context,R.layout.snackview,this);
        ButterKnife.bind(this);
    }
    public Observable<Object> observeX() {
        return RxView.clicks(x);
    }

    public Observable<Object> observeCamera() {
        return RxView.clicks(camera);
    }

    public Observable<Object> observeGallery() {
        return RxView.clicks(gallery);
    }
}
