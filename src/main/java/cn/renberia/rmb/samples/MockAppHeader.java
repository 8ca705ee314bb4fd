/*
 * AppHeader subclass that adds one string property with a preset value and a plain getter and
 * setter.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.message.AppHeader;

public class MockAppHeader extends AppHeader {

	//use for test defined AppHeader class.
	private String mockProperty = "child MockAppHeader";

	public String getMockProperty() {
		return mockProperty;
	}

	public void setMockProperty(String mockProperty) {
		this.mockProperty = mockProperty;
	}

	
}
