/*
 * Mutable holder for a contact's name, phone and an int moblieType code, with equality decided by
 * name and phone.
 */
package com.dormeren.vvmclient.android.storage.item;

public class ContactBeen {
	private String name;
	private int moblieType;
	private String phone;
	
	
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
	
	
	
	public int getMoblieType() {
		return moblieType;
	}
	public void setMoblieType(int moblieType) {
		this.moblieType = moblieType;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	/**
	 * Two objects are equal only when both names and both phones are non-null and match;
	 * moblieType is not compared, so the same name and phone with different types count as equal.
	 */
	@Override
	public boolean equals(Object ob) {
		if (ob == null)
			return false;

		if ((ob instanceof ContactBeen) == false)
			return false;

		ContactBeen contactBeen = (ContactBeen) ob;

		return (name!=null && contactBeen.getName()!=null && name.equals(contactBeen.getName())
				&& getPhone()!=null && contactBeen.getPhone()!=null && phone.equals(contactBeen.getPhone()));
	}
	@Override
	public String toString() {
		return "ContactBeen [name=" + name + ", moblieType=" + moblieType
				+ ", phone=" + phone + "]";
	}
	
	
	
}
