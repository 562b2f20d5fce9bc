// Stand-in for Baidu face SDK's com.baidu.idl.face.platform.FaceConfig (the Baidu face SDK is not
// served by any registry; face detection is a device/vision service): a plain holder of the
// detection settings.
package com.baidu.idl.face.platform;

public class FaceConfig {

    /**
     * Every setting here starts at Java's zero or false until it is set. The SDK's FaceConfig
     * instead starts its settings at its own detection defaults, so a value left unset reads
     * differently here.
     */
    private boolean isLivenessRandom;
    private boolean isCheckFaceQuality;
    private boolean isSound;
    private float blurnessValue;
    private float brightnessValue;
    private float notFaceValue;
    private float occlusionValue;
    private int cropFaceValue;
    private int headPitchValue;
    private int headRollValue;
    private int headYawValue;
    private int minFaceSize;
    private int faceDecodeNumberOfThreads;

    public boolean isLivenessRandom() {
        return isLivenessRandom;
    }

    public void setLivenessRandom(boolean livenessRandom) {
        isLivenessRandom = livenessRandom;
    }

    public boolean isCheckFaceQuality() {
        return isCheckFaceQuality;
    }

    public void setCheckFaceQuality(boolean checkFaceQuality) {
        isCheckFaceQuality = checkFaceQuality;
    }

    public boolean isSound() {
        return isSound;
    }

    public void setSound(boolean sound) {
        isSound = sound;
    }

    public float getBlurnessValue() {
        return blurnessValue;
    }

    public void setBlurnessValue(float blurnessValue) {
        this.blurnessValue = blurnessValue;
    }

    public float getBrightnessValue() {
        return brightnessValue;
    }

    public void setBrightnessValue(float brightnessValue) {
        this.brightnessValue = brightnessValue;
    }

    public float getNotFaceValue() {
        return notFaceValue;
    }

    public void setNotFaceValue(float notFaceValue) {
        this.notFaceValue = notFaceValue;
    }

    public float getOcclusionValue() {
        return occlusionValue;
    }

    public void setOcclusionValue(float occlusionValue) {
        this.occlusionValue = occlusionValue;
    }

    public int getCropFaceValue() {
        return cropFaceValue;
    }

    public void setCropFaceValue(int cropFaceValue) {
        this.cropFaceValue = cropFaceValue;
    }

    public int getHeadPitchValue() {
        return headPitchValue;
    }

    public void setHeadPitchValue(int headPitchValue) {
        this.headPitchValue = headPitchValue;
    }

    public int getHeadRollValue() {
        return headRollValue;
    }

    public void setHeadRollValue(int headRollValue) {
        this.headRollValue = headRollValue;
    }

    public int getHeadYawValue() {
        return headYawValue;
    }

    public void setHeadYawValue(int headYawValue) {
        this.headYawValue = headYawValue;
    }

    public int getMinFaceSize() {
        return minFaceSize;
    }

    public void setMinFaceSize(int minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    public int getFaceDecodeNumberOfThreads() {
        return faceDecodeNumberOfThreads;
    }

    public void setFaceDecodeNumberOfThreads(int faceDecodeNumberOfThreads) {
        this.faceDecodeNumberOfThreads = faceDecodeNumberOfThreads;
    }
}
