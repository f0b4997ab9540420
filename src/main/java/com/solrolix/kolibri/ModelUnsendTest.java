/*
 * Holds one stored test that has not yet been uploaded: patient details, the test's date-and-time
 * text, the owning user id and user type, two file names, a queue number and two UI flags. The
 * adapter uses the user type, user id, patient id and time text as keys to find and remove this
 * test's entry in the stored map, so those four values must match what was saved.
 */
package com.solrolix.kolibri;

import java.io.Serializable;

public class ModelUnsendTest implements Serializable {
	public String patient_name;
	public String patient_age;
	public String patient_gender;
	public String test_dateAndTime;
	/**
	 * Checkbox state for this row; the adapter keeps it in step with its separate list of checked
	 * items.
	 */
	public boolean isSelected;
	public String user_id;
	public int patientId;
	public int user_type;
	public int testQueueNumber;
	public String datafilename;
	public String ecgfilename;


	/**
	 * Decides whether the row's checkbox and delete button react to touch. The adapter's listeners
	 * unbox this value, so a null would throw there.
	 */
	public Boolean enabled;


	/**
	 * The queue number comes last here although it is declared earlier, and every new instance
	 * starts enabled.
	 */
	public ModelUnsendTest(String patient_name, String patient_age, String patient_gender, String test_dateAndTime, boolean isSelected, String user_id, int patientId, int user_type, String datafilename, String ecgfilename, int testQueueNumber) {
		this.patient_name = patient_name;
		this.patient_age = patient_age;
		this.patient_gender = patient_gender;
		this.test_dateAndTime = test_dateAndTime;
		this.isSelected = isSelected;
		this.user_id = user_id;
		this.patientId = patientId;
		this.user_type = user_type;
		this.datafilename = datafilename;
		this.ecgfilename = ecgfilename;
		this.testQueueNumber = testQueueNumber;
		this.enabled = true;

	}

	public String getDatafilename() {
		return datafilename;
	}

	public String getEcgfilename() {
		return ecgfilename;
	}

	public void setDatafilename(String datafilename) {
		this.datafilename = datafilename;
	}

	public void setEcgfilename(String ecgfilename) {
		this.ecgfilename = ecgfilename;
	}

	public void setTestQueueNumber(int testQueueNumber) {
		this.testQueueNumber = testQueueNumber;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	/**
	 * Deletion compares this text with equals against each stored entry's "time" value, so it must
	 * match exactly.
	 */
	public String getTestDateAndTime() {
		return test_dateAndTime;
	}

	public int getTestQueueNumber() {
		return testQueueNumber;
	}


	public int getPatientId() {
		return patientId;
	}

	public void setPatientId(int patientId) {
		this.patientId = patientId;
	}

	public String getPatientGender() {
		return patient_gender;
	}

	public void setPatientGender(String patient_gender) {
		this.patient_gender = patient_gender;
	}

	public String getPatientName() {
		return patient_name;
	}

	public void setPatientName(String patient_name) {
		this.patient_name = patient_name;
	}

	public void setTestDateAndTime(String test_dateAndTime) {
		this.test_dateAndTime = test_dateAndTime;
	}

	public String getPatientAge() {
		return patient_age;
	}


	public void setPatientAge(String patient_age) {
		this.patient_age = patient_age;
	}


	public boolean isSelected() {
		return isSelected;

	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}


	public int getUser_type() {
		return user_type;
	}

	public void setUser_type(int user_type) {
		this.user_type = user_type;
	}


	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enable) {
		this.enabled = enable;
	}


}
