/*
 * Plain mutable holder for the discount reply received after querying points: activity id,
 * activity name, an integer discount amount, a result code and a success flag. Nothing is
 * validated or derived, so a new instance reports success as false and an amount of 0 until the
 * setters run.
 */
package com.unionpay.minipay.nfc.model;

/**
 * 获取优点信息后 收到的信息
 *
 */
public class DataDiscountUpoint {
	
		
		/**
		 * 活动 ID
		 */
		private String discountId;
		/**
		 * 活动名称
		 */
		private String activityName;
		/**
		 * 优惠金额
		 */
		private int discountAmount;
		
		/**
		 * Text result code kept beside the separate success flag; neither is computed from the
		 * other, so whoever fills this object must set both.
		 */
		private String resultCode;
		
		/**
		 * 判断是否获取成功
		 */
		private boolean success;
		
		
		
		public String getDiscountId() {
			return discountId;
		}
		public void setDiscountId(String discountId) {
			this.discountId = discountId;
		}
		public String getActivityName() {
			return activityName;
		}
		public void setActivityName(String activityName) {
			this.activityName = activityName;
		}
		public int getDiscountAmount() {
			return discountAmount;
		}
		public void setDiscountAmount(int discountAmount) {
			this.discountAmount = discountAmount;
		}
		public String getResultCode() {
			return resultCode;
		}
		public void setResultCode(String resultCode) {
			this.resultCode = resultCode;
		}
		public boolean isSuccess() {
			return success;
		}
		public void setSuccess(boolean success) {
			this.success = success;
		}
		
		
		
		
		
		
	
		

}
