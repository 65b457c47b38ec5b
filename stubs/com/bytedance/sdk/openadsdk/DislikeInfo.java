// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which loads no ad here: the reasons an ad offers for "not interested".
package com.bytedance.sdk.openadsdk;

import java.util.List;

public interface DislikeInfo {

    List<FilterWord> getFilterWords();
}
