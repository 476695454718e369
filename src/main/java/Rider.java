// Represents a car on the track
// The player is one of the riders on the track

public class Rider {
	public int tilt;  // The 'slant' of the car on the track
	public int distance;  // How far from the starting point the car is
	public int speed;  // How fast the car is moving
	public int skill;  // When AI riders decide how fast to drive, they take this into account
	public int prevTilt;
	public int prevDistance;
	
	private static final int KICK_LEFT = 1;
	private static final int KICK_RIGHT = 2;
	
	Rider(int tilt, int distance, int skill) {
		this.tilt = tilt;
		this.distance = distance;
		this.speed = 0x0;
		this.skill = skill;
		this.prevDistance = 0;
		this.prevTilt = 0;
	}
	
	public void update(Track track) {
		int ahead;
		int segmentSlope;
		
		// Store last position
		prevTilt = tilt;
		prevDistance = distance;
		// Move forward by some amount
		distance += speed;
		
		// What's coming ahead?
		ahead = track.slopeAt((distance >> 8) + (speed >> 4) - (skill * 10));
		
		// Decide whether to accelerate or brake
		if ((275 - (5 - skill) * 5) - Math.abs(ahead) < (speed >> 4) - (8 * skill)) {
			brake();
			// Keep a minimum speed while braking
			if (speed < 0x400) {
				// Braking never drops speed below 0x400, so a rider always keeps moving once it
				// reaches that speed.
				speed = 0x400;
			}
		} else {
			accelerate();
		}
		
		// Get the current slope
		segmentSlope = track.slopeAt(distance >> 8);

		// The car can only be turned so far
		if (tilt > 3100) {
			kick(KICK_LEFT);
		} else if (tilt < -3100) {
			kick(KICK_RIGHT);
		} else {
			// If we're on a flat piece of track, we'll have to kick the car to change its tilt
			if (Math.abs(segmentSlope) < 10) {
				// Steer according to the slope coming ahead
				if (ahead > 0 && tilt < 2800) {
					kick(KICK_RIGHT);
				} else {
					if (ahead < 0 && tilt > -2800) {
						kick(KICK_LEFT);
					}
				}
			} else {
				// On a sloped segment, steer against the slope
				if (segmentSlope > 0 && tilt > -2000) {
					kick(KICK_LEFT);
				} else if (segmentSlope < 0 && tilt < 2000) {
					kick(KICK_RIGHT);
				}
			}
		}
		
		// If the track is tilted, gravity adjusts the tilt of the car on the track
		tilt += (segmentSlope * (speed >> 2)) >> 8;
		
		// Brake hard when the tilt goes too far
		if (Math.abs(tilt) > 3600) {
			brake();
			brake();
		}
	}
	
	public void collide(Rider other) {
		int distanceOffset;
		int tiltOffset;
		
		if (other != this  // Can't collide with itself
			&& tilt > other.tilt - 100	// Tilt conflicts
			&& tilt < other.tilt + 100) {
			// This car is just ahead of the other one
			if (distance < other.distance + 2560
				&& distance > other.distance) {
				// Collision only checks cars within 2560 distance units ahead of the other car
				// with tilts less than 100 apart.
				tiltOffset = tilt - other.tilt; 
				// Correction vector
				tilt += 3 * tiltOffset;
				
				// Which car is in the rear half of the overlap?
				distanceOffset = distance - (other.distance + 1280);
				
				// Overlap midpoint is other.distance + 1280; the car behind the midpoint loses
				// half its speed, otherwise the other car does.
				if (distanceOffset < 0) {
					speed = speed >> 1;
				} else {
					other.speed = other.speed >> 1;
				}
			}
		}
	}
	
	private void kick(int dir) {
		if (dir == KICK_LEFT) {
			tilt -= 0x100;
		} else if (dir == KICK_RIGHT) {
			tilt += 0x100;
		}
	}
	
	private void accelerate() {
		// Gain shrinks as speed grows; the first term reaches zero at speed 4800 (150 << 5), so
		// above that the flat minus 5 and skill bonus dominate.
		speed += 3 * ((150 - (speed >> 5)) << 1) >> 4;
		speed += 3 - 8;
		speed += skill * 3;  // More skilled riders accelerate faster

	}
	
	public void brake() {
		speed -= 128;
		// Speed is clamped at zero, so repeated brakes never make it negative.
		if (speed < 0) {
			speed = 0;
		}
	}
}
