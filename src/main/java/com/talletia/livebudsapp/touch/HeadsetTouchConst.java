/*
 * Maps two-character function codes to string resource ids for the label each code shows. A lookup
 * with a code not put here returns null from the HashMap.
 */
package com.talletia.livebudsapp.touch;

import com.talletia.livebudsapp.R;

import java.util.HashMap;

public class HeadsetTouchConst {
    //触控功能 值：string的id
    public static final HashMap<String, Integer> FUNCTION_TYPE = new HashMap<>();

    static {
        //无操作
        FUNCTION_TYPE.put("00", R.string.no_response);

        //播放暂停
        FUNCTION_TYPE.put("01", R.string.play_pause_answer_end);

        //上一曲
        FUNCTION_TYPE.put("02", R.string.last_song);

        //下一曲
        FUNCTION_TYPE.put("03", R.string.next_song);

        //唤醒语音助理
        FUNCTION_TYPE.put("04", R.string.wake_up_voice_assistant);

        //增大音量
        FUNCTION_TYPE.put("05", R.string.volume_increase);

        //减小音量
        FUNCTION_TYPE.put("06", R.string.volume_reduction);

        //游戏时延
        FUNCTION_TYPE.put("07", R.string.game_mode);

        //接听电话
        FUNCTION_TYPE.put("08", R.string.play_pause_answer_end);

        //挂断电话
        FUNCTION_TYPE.put("09", R.string.mode_switch_reject_call);

        // Code 0C shares the label of 09, as 08 shares the label of 01, so several codes can
        // resolve to one string.
        FUNCTION_TYPE.put("0C", R.string.mode_switch_reject_call);
    }

}
