// Stand-in for the Cloudroom video SDK's com.cloudroom.tool.AndroidTool (not served here): called members only.
package com.cloudroom.tool;

import android.content.Context;

public class AndroidTool {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
