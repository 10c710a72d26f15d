/*
 * Holds a vehicle's VIN, model text, pairing count and registration number, and maps the model
 * text to a ModelEnum constant.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.io.Serializable;

public class Vehicle implements Serializable {

	public enum ModelEnum {
		FH, FH16, FM, FMX, UNKNOWN
	}

	private static final long serialVersionUID = 1L;

	private String mVin;
	private String mModel;
	private int mPairingsCount;
	private String mRegNo;

	public Vehicle() {
	}

	Vehicle(String vin, String model, int pairingsCount, String regNo) {
		this.mVin = vin;
		this.mModel = model;
		this.mPairingsCount = pairingsCount;
		this.mRegNo = regNo;
	}

	public String getVin() {
		return mVin;
	}

	public String getModel() {
		return mModel;
	}

	public int getPairingsCount() {
		return mPairingsCount;
	}

	public String getRegNo() {
		return mRegNo;
	}

	/**
	 * Matches the model text exactly and case-sensitively, so "fh" or "FH " gives UNKNOWN, as does
	 * a null model.
	 */
	public ModelEnum getModelEnum() {
		if (mModel == null) {
			return ModelEnum.UNKNOWN;
		}
		if (mModel.equals("FH")) {
			return ModelEnum.FH;
		} else if (mModel.equals("FH16")) {
			return ModelEnum.FH16;
		} else if (mModel.equals("FM")) {
			return ModelEnum.FM;
		} else if (mModel.equals("FMX")) {
			return ModelEnum.FMX;
		} else {
			return ModelEnum.UNKNOWN;
		}
	}

}
