/*
 * Serializable holder for three optional strings, an id, a level and a type, set and read through
 * plain accessors. Equality and hashing both cover all three fields, so two instances match
 * exactly when each pair of fields is equal or both null. Changing a field after the object is
 * used as a map key or set member changes its hash.
 */
package cn.renberia.rmb.message;

import java.io.Serializable;

public class ApprUser implements Serializable {

	private String apprUserId;  //复核人ID
	private String apprUserLevel;  //复核人等级
	private String apprUserType;  //复核人类型

	/**
	 * @return the apprUserId
	 */
	public String getApprUserId() {
		return apprUserId;
	}
	/**
	 * @param apprUserId the apprUserId to set
	 */
	public void setApprUserId(String apprUserId) {
		this.apprUserId = apprUserId;
	}
	/**
	 * @return the apprUserLevel
	 */
	public String getApprUserLevel() {
		return apprUserLevel;
	}
	/**
	 * @param apprUserLevel the apprUserLevel to set
	 */
	public void setApprUserLevel(String apprUserLevel) {
		this.apprUserLevel = apprUserLevel;
	}
	/**
	 * @return the apprUserType
	 */
	public String getApprUserType() {
		return apprUserType;
	}
	/**
	 * @param apprUserType the apprUserType to set
	 */
	public void setApprUserType(String apprUserType) {
		this.apprUserType = apprUserType;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields fold in the order id, level, type with multiplier 31 and 0 for null; with all
		// three null the result is 31*(31*(31*1+0)+0)+0 = 29791.
		result = prime * result + ((apprUserId == null) ? 0 : apprUserId.hashCode());
		result = prime * result + ((apprUserLevel == null) ? 0 : apprUserLevel.hashCode());
		result = prime * result + ((apprUserType == null) ? 0 : apprUserType.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes rather than using instanceof keeps a subclass instance from ever
		// equalling an ApprUser.
		if (getClass() != obj.getClass())
			return false;
		ApprUser other = (ApprUser) obj;
		if (apprUserId == null) {
			if (other.apprUserId != null)
				return false;
		} else if (!apprUserId.equals(other.apprUserId))
			return false;
		if (apprUserLevel == null) {
			if (other.apprUserLevel != null)
				return false;
		} else if (!apprUserLevel.equals(other.apprUserLevel))
			return false;
		if (apprUserType == null) {
			if (other.apprUserType != null)
				return false;
		} else if (!apprUserType.equals(other.apprUserType))
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "ApprUser [apprUserId=" + apprUserId + ", apprUserLevel=" + apprUserLevel + ", apprUserType="
				+ apprUserType + "]";
	}

}
