// Stand-in for the WeChat SDK.
package com.tencent.mm.sdk.modelbase;

/**
 * Unlike the WeChat SDK's abstract BaseResp, this stub takes its type from the constructor.
 */
public class BaseResp {
	private final int type;
	public int errCode;
	public String errStr;

	public BaseResp(int type, int errCode, String errStr) {
		this.type = type;
		this.errCode = errCode;
		this.errStr = errStr;
	}

	public int getType() {
		return type;
	}
}
