/*
 * Holds one snapshot of vehicle readings: battery charge and consumption are given at
 * construction, while temperatures and speed are filled in later through setters. The creation
 * time is recorded once and is not changed by any setter.
 */
package vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data;

import java.util.Date;

public class VehicleData {
    private long timestamp = 0;
    // VALEURS PAR DEFAUT, -1000 tant qu'aucune valeur n'a ete donnee.
    private float batteryPercent = 0;
    private float batteryConsumption = 0;
    private float batteryTemp = -1000;
    private float outsideTemp = -1000;
    private float insideTemp = -1000;
    private float speed = -1000;


    public VehicleData(float bp, float bc) {
        this.batteryPercent = bp;
        this.batteryConsumption = bc;
        // Milliseconds since the epoch; later setter calls leave it unchanged, so it marks
        // creation, not the latest update.
        timestamp = new Date().getTime();
    }

    public void setInsideTemp(float t) {
        insideTemp = t;
    }

    public void setOutsideTemp(float t) {
        outsideTemp = t;
    }

    public void setSpeed(float s) {
        speed = s;
    }

    public float getInsideTemp() {
        return insideTemp;
    }

    public float getOutsideTemp() {
        return outsideTemp;
    }

    public float getSpeed() {
        return speed;
    }

    public void setBatteryTemp(float batteryTemp) {
        this.batteryTemp = batteryTemp;
    }

    public void setBatteryConsumption(float bc) {
        this.batteryConsumption = bc;
    }

    public void setBatteryPercent(float bp) {
        this.batteryPercent = bp;
    }

    public float getBatteryConsumption() {
        return batteryConsumption;
    }

    public float getBatteryPercent() {
        return batteryPercent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns -1000 until setBatteryTemp is called.
     */
    public float getBatteryTemp() {
        return batteryTemp;
    }
}
