/*
 * Rewrites frame rates in the value texts of the video and time-lapse resolution items when the
 * camera reports PAL; otherwise the model is left untouched. It runs as the ParamInterceptor
 * between loading and parsing and changes the lists in place.
 */
package com.melvevex.camera.ly;

import com.melvevex.camera.core.CameraInfoModel;
import com.melvevex.camera.core.params.CameraParamModel;
import com.melvevex.camera.core.params.ParamInterceptor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data file gives video resolutions at NTSC frame rates; on a PAL camera each rate that is a
 * multiple of 30 becomes its PAL rate (30 -> 25, 60 -> 50, 120 -> 100).
 */
public class ResolutionInterceptor implements ParamInterceptor {
    private static final Pattern FPS = Pattern.compile("(\\d+)fps");
    private final CameraInfoModel mInfoModel;

    public ResolutionInterceptor(CameraInfoModel infoModel) {
        mInfoModel = infoModel;
    }

    @Override
    public void intercept(CameraParamModel model) {
        if (mInfoModel.getTvMode() != CameraInfoModel.TV_MODE_PAL) return;
        for (CameraParamModel.Param param : model.getParams()) {
            // Only quick-settings kinds 2 and 3 (video and time-lapse resolution) are rewritten;
            // photo and plain items are skipped.
            if (param.isQuickSettings != 2 && param.isQuickSettings != 3) continue;
            for (int i = 0; i < param.list.size(); i++) {
                Matcher m = FPS.matcher(param.list.get(i));
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    int fps = Integer.parseInt(m.group(1));
                    // fps*5/6 stays whole for multiples of 30: 30 -> 25, 240 -> 200; other rates
                    // such as 24fps are written back unchanged.
                    m.appendReplacement(sb, (fps % 30 == 0 ? fps * 5 / 6 : fps) + "fps");
                }
                m.appendTail(sb);
                param.list.set(i, sb.toString());
            }
        }
    }
}
