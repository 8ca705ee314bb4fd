package cn.renberia.rmb.message;

import java.io.Serializable;
import java.util.List;

/**
 * Application header, carried as JSON in the message attachment. Subclasses add their own fields;
 * the receiver rebuilds the subclass from the class name sent with it.
 */
public class AppHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private String apprFlag;
	private String[] authUserIdArray;
	private List<Ret> retList;

	public String getApprFlag() {
		return apprFlag;
	}

	public void setApprFlag(String apprFlag) {
		this.apprFlag = apprFlag;
	}

	public String[] getAuthUserIdArray() {
		return authUserIdArray;
	}

	public void setAuthUserIdArray(String[] authUserIdArray) {
		this.authUserIdArray = authUserIdArray;
	}

	public List<Ret> getRetList() {
		return retList;
	}

	public void setRetList(List<Ret> retList) {
		this.retList = retList;
	}
}
