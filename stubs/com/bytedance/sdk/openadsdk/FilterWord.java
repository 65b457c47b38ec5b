// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which loads no ad here: one "not interested" reason.
package com.bytedance.sdk.openadsdk;

public class FilterWord {
}
