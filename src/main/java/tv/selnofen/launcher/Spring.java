/*
 * Moves one float toward target as a damped spring. response is the period of the undamped
 * oscillation in seconds, and damping is the damping ratio, where 1 reaches the target without
 * overshoot. snap jumps instantly. step advances time and returns false once the value has
 * settled.
 */
package tv.selnofen.launcher;

final class Spring {
    float value;
    float velocity;
    float target;
    private final float response;
    private final float damping;

    Spring(float response, float damping, float value) {
        this.response = response;
        this.damping = damping;
        this.target = value;
        this.value = value;
    }

    void snap(float value) {
        target = value;
        this.value = value;
        velocity = 0;
    }

    /**
     * Integrates in equal substeps of at most 4 ms, updating velocity before value. For example,
     * 0.016 s runs 4 substeps of 0.004 s. Once settled, it lands exactly on target and returns
     * false.
     */
    boolean step(float seconds) {
        if (settled()) {
            value = target;
            velocity = 0;
            return false;
        }
        float omega = (float) (2 * Math.PI / response);
        float stiffness = omega * omega;
        float drag = 2 * damping * omega;
        int cycles = Math.max(1, (int) Math.ceil(seconds / 0.004f));
        float cycle = seconds / cycles;
        for (int i = 0; i < cycles; i++) {
            float force = -stiffness * (value - target) - drag * velocity;
            velocity += force * cycle;
            value += velocity * cycle;
        }
        return true;
    }

    boolean settled() {
        return Math.abs(value - target) < 0.0008f && Math.abs(velocity) < 0.004f;
    }
}
