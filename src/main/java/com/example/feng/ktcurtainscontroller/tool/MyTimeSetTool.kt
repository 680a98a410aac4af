package com.example.feng.ktcurtainscontroller.tool

object MyTimeSetTool {
    /**
     * Seconds the curtain takes to travel lengthMm when the motor drives a roller of diameterMm at
     * speedRpm: length / (pi * diameter * speed / 60), to one decimal; 0 when diameter or speed is 0.
     */
    fun calculationSpeedTime(lengthMm: Int, diameterMm: Int, speedRpm: Int): Double {
        if (diameterMm == 0 || speedRpm == 0) return 0.0
        val seconds = lengthMm / (Math.PI * diameterMm * speedRpm / 60)
        return Math.round(seconds * 10) / 10.0
    }
}
