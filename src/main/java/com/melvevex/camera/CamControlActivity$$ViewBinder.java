/*
 * Connects CamControlActivity's view fields to the views of its layout and routes clicks to the
 * activity. bind looks each id up in source through the Finder, casts it to the field's type and
 * stores it on the target. Six of the views also get a click listener that forwards to the
 * activity's single onClick method, which then branches on the view id. unbind clears the same
 * fields again and leaves the listeners on the views.
 */
package com.melvevex.camera;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class CamControlActivity$$ViewBinder<T extends CamControlActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a layout missing any of these ids makes bind fail, and
   * the quoted text names the field or method in the error. The local view is reused for each
   * lookup, so each listener must be set before the next lookup overwrites it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.viewPlayerContainer, "field 'viewPlayerContainer'");
    target.viewPlayerContainer = finder.castView(view, R.id.viewPlayerContainer, "field 'viewPlayerContainer'");
    view = finder.findRequiredView(source, R.id.viewPlayerContainer2, "field 'viewPlayerContainer2'");
    target.viewPlayerContainer2 = finder.castView(view, R.id.viewPlayerContainer2, "field 'viewPlayerContainer2'");
    view = finder.findRequiredView(source, R.id.pb_loading, "field 'mLoading'");
    target.mLoading = finder.castView(view, R.id.pb_loading, "field 'mLoading'");
    view = finder.findRequiredView(source, R.id.tv_preview_disabled_resulotion, "field 'mTvPreviewDisabledTip'");
    target.mTvPreviewDisabledTip = finder.castView(view, R.id.tv_preview_disabled_resulotion, "field 'mTvPreviewDisabledTip'");
    view = finder.findRequiredView(source, R.id.iv_preview_disabled_logo, "field 'mIvPreviewDisabledLogo'");
    target.mIvPreviewDisabledLogo = finder.castView(view, R.id.iv_preview_disabled_logo, "field 'mIvPreviewDisabledLogo'");
    view = finder.findRequiredView(source, R.id.fl_preview_disabled_timelapse, "field 'mPreviewDisabledModeView'");
    target.mPreviewDisabledModeView = finder.castView(view, R.id.fl_preview_disabled_timelapse, "field 'mPreviewDisabledModeView'");
    view = finder.findRequiredView(source, R.id.ll_preview_area, "field 'mPreviewArea'");
    target.mPreviewArea = finder.castView(view, R.id.ll_preview_area, "field 'mPreviewArea'");
    view = finder.findRequiredView(source, R.id.tv_size, "field 'mTvResulotion'");
    target.mTvResulotion = finder.castView(view, R.id.tv_size, "field 'mTvResulotion'");
    view = finder.findRequiredView(source, R.id.iv_battery, "field 'mIvBattery'");
    target.mIvBattery = finder.castView(view, R.id.iv_battery, "field 'mIvBattery'");
    view = finder.findRequiredView(source, R.id.iv_shutdown, "field 'mIvShutdown' and method 'onClick'");
    target.mIvShutdown = finder.castView(view, R.id.iv_shutdown, "field 'mIvShutdown'");
    // The debouncing listener ignores taps that follow an earlier one too closely, so repeated
    // taps on the power icon don't run onClick several times in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.iv_resulotion_menu, "field 'mIvResulotionMenu' and method 'onClick'");
    target.mIvResulotionMenu = finder.castView(view, R.id.iv_resulotion_menu, "field 'mIvResulotionMenu'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Shutter taps go through the same debouncing, which keeps a quick double tap from reaching
    // onClick twice.
    view = finder.findRequiredView(source, R.id.iv_take, "field 'mShutter' and method 'onClick'");
    target.mShutter = finder.castView(view, R.id.iv_take, "field 'mShutter'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.iv_medialib, "field 'mIvMedialib' and method 'onClick'");
    target.mIvMedialib = finder.castView(view, R.id.iv_medialib, "field 'mIvMedialib'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The view is cast to the field's SimpleTabLinearLayout type, so a view of another class under
    // this id makes the cast fail.
    view = finder.findRequiredView(source, R.id.jftab, "field 'mCamModeTab'");
    target.mCamModeTab = finder.castView(view, R.id.jftab, "field 'mCamModeTab'");
    view = finder.findRequiredView(source, R.id.tv_recordtime, "field 'mTvRecordtime'");
    target.mTvRecordtime = finder.castView(view, R.id.tv_recordtime, "field 'mTvRecordtime'");
    view = finder.findRequiredView(source, R.id.tv_recordtime_point, "field 'mTvRecordtimePoint'");
    target.mTvRecordtimePoint = finder.castView(view, R.id.tv_recordtime_point, "field 'mTvRecordtimePoint'");
    view = finder.findRequiredView(source, R.id.rl_control, "field 'mControlArea'");
    // The control area and the remote-setting icon are declared as plain View, so the found view
    // is stored without a cast.
    target.mControlArea = view;
    view = finder.findRequiredView(source, R.id.iv_remote_cam_setting, "field 'mVRemoteCamSettingIco'");
    target.mVRemoteCamSettingIco = view;
    view = finder.findRequiredView(source, R.id.im_setting, "field 'settingImage' and method 'onClick'");
    target.settingImage = finder.castView(view, R.id.im_setting, "field 'settingImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.red_point_layout, "field 'RedPointLayout'");
    target.RedPointLayout = finder.castView(view, R.id.red_point_layout, "field 'RedPointLayout'");
    // The close icon has no field. It is looked up only to attach its click listener, so unbind
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.iv_close_remote_setting_ico, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Only fields are nulled here. The click listeners set in bind stay on their views, and the
   * activity's non-view fields are untouched.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.viewPlayerContainer = null;
    target.viewPlayerContainer2 = null;
    target.mLoading = null;
    target.mTvPreviewDisabledTip = null;
    target.mIvPreviewDisabledLogo = null;
    target.mPreviewDisabledModeView = null;
    target.mPreviewArea = null;
    target.mTvResulotion = null;
    target.mIvBattery = null;
    target.mIvShutdown = null;
    target.mIvResulotionMenu = null;
    target.mShutter = null;
    target.mIvMedialib = null;
    target.mCamModeTab = null;
    target.mTvRecordtime = null;
    target.mTvRecordtimePoint = null;
    target.mControlArea = null;
    target.mVRemoteCamSettingIco = null;
    target.settingImage = null;
    target.RedPointLayout = null;
  }
}
