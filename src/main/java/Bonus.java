/*
 * Models one item lying on the map, identified by an integer type, with a pixel position and a
 * timestamp. The constructors pick a starting sprite frame through mapTypeToImage and set
 * startTime, which the animate methods measure against to choose frames over time. Each update
 * handles expiry and animation. applyEffect performs a one-time pickup effect for the types
 * canApply accepts, while updateEffect applies repeated effects paced by GameThread.ticks. All
 * instances share the static bonusImages array, which loadImages fills and draw indexes with
 * frameIndex, so it must be loaded before any draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Collectible bonus item with different types and effects.
 * Can heal player, add coins, give items, or apply debuffs.
 */
public final class Bonus {
	
	/**
	 * Sets the first sprite frame for the type, so types 1 to 3 become frames 0 to 2. A type with
	 * no case leaves frameIndex untouched, which is 0 when called from a constructor.
	 */
	public final void mapTypeToImage() {
		switch (this.type) {
			case 1:
			case 2:
            case 3:
			{
				this.frameIndex = this.type - 1;
				return;
			}
			case 4: {
				this.frameIndex = 17;
				return;
			}
			case 5: {
				this.frameIndex = 18;
				return;
			}
			case 50: {
				this.frameIndex = 19;
				return;
			}
			case 6: {
				this.frameIndex = 20;
				return;
			}
			case 60: {
				this.frameIndex = 21;
				return;
			}
            case 20: {
				this.frameIndex = 26;
				return;
			}
            case 21: {
				this.frameIndex = 27;
				return;
			}
			case 7: {
				this.frameIndex = 3;
				return;
			}
			case 11: {
				this.frameIndex = 14;
				return;
			}
			case 9: {
				this.frameIndex = 8;
				return;
			}
			case 10: {
				this.frameIndex = 11;
				return;
			}
			case 8: {
				this.frameIndex = 5;
				return;
			}
			case 13: {
				this.frameIndex = 22;
				return;
			}
		}
	}
	/**
	 * Positions are map pixels; updateEffect divides them by 25 to get a tile cell.
	 */
	public short posX;
	public short posY;
	public int type;
	public int frameIndex;
	
	/**
	 * Set on expiry, when the expiring animation wraps, or once type 13 has spawned its item.
	 */
	public boolean collected;
	public long startTime;
	/**
	 * Zero means no expiry; only the four-argument constructor sets it, and update skips the check
	 * while it is zero.
	 */
	public long expireTime;
	
	public static Image[] bonusImages;

	public Bonus(int type, short posX, short posY, long duration) {
		this.type = type;
		this.mapTypeToImage();
		this.posX = posX;
		this.posY = posY;
		LandOnFire.nextInt();
		// Type 11 keeps the exact start time so animateExpiring begins on frame 14 and plays all
		// three frames. A shifted start could begin on 15 or 16 and wrap sooner.
		if (this.type == 11) {
			this.startTime = System.currentTimeMillis();
		} else {
			// The shift by nextInt() % 2000 puts each bonus at a different point in its time-based
			// frame cycle.
			this.startTime = System.currentTimeMillis() - (LandOnFire.nextInt() % 2000);
		}
		// For types other than 11 the start is shifted, so the real lifetime differs from duration
		// by that shift.
		this.expireTime = this.startTime + duration;
	}

	public Bonus(int type, short posX, short posY) {
		this.type = type;
		this.mapTypeToImage();
		this.posX = posX;
		this.posY = posY;
		LandOnFire.nextInt();
		this.startTime = System.currentTimeMillis() - (LandOnFire.nextInt() % 2000);
	}

	/**
	 * Renders the bonus on screen.
	 * @param g        Graphics context
	 * @param offsetX  Map offset X
	 * @param offsetY  Map offset Y
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		// Frames that failed to load stay null and are simply not drawn.
		if (bonusImages[this.frameIndex] != null) {
			// Culls the bonus unless its centre lies within 25 pixels of a 176 by 208 view. For
			// example, posX 300 with offsetX 80 gives 220, which is beyond 201, so nothing is
			// drawn.
			if (this.posX - offsetX < -25) {
				return;
			} else if (this.posX - offsetX > 201) {
				return;
			} else if (this.posY - offsetY < -25) {
				return;
			} else if (this.posY - offsetY > 233) {
				return;
			}
			g.drawImage(bonusImages[this.frameIndex], this.posX - offsetX, this.posY - offsetY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static final void loadImages() {
		if (bonusImages == null) {
			// The array is created only once, and later calls refill the same array.
			bonusImages = new Image[30];
		}
		try {
			boolean[] flags = new boolean[30];
			for (int i = 0; i < flags.length; i++)
				flags[i] = true;
			// Any load failure is swallowed, leaving those slots null, which draw tolerates.
			LandOnFire.loadImageRes(bonusImages, flags, "/176/bonus");
		} catch (Exception exception) {
		}
	}

	/**
	 * Applies bonus effect to player.
	 * @return true if bonus was collected successfully
	 */
	public final boolean applyEffect() {
		// The healing types return whatever heal reports and play no sound; every other type plays
		// sound 1 first.
		if (this.type == 1) {
			return GameThread.player.heal(25);
		} else if (this.type == 2) {
			return GameThread.player.heal(50);
		} else if (this.type == 3) {
			return GameThread.player.heal(75);
		}
		LandOnFire.PlaySound(1);
		if (this.type == 4) {
			GameThread.player.addCoins(25);
			return true;
		}
		if (this.type == 5) {
			GameThread.player.addCoins(50);
			return true;
		} else if (this.type == 50) {
			GameThread.player.addCoins(100);
			return true;
		} else if (this.type == 6) {
			GameThread.player.addMoney(25);
			return true;
		} else if (this.type == 21) {
			// Type 21 falls through to the final return true.
			GameThread.player.attack++;
		} else {
			if (this.type == 20) {
				GameThread.player.bootsPickupTick = GameThread.ticks;
				return true;
			}
			// Type 60 also lowers the remaining gold count and flags a pending gold message.
			if (this.type == 60) {
				GameThread.player.addMoney(100);
				GameThread.goldRemaining--;
				GameThread.goldMessagePending = true;
			}
		}
		return true;
	}

	public final boolean canApply() {
		// True for types up to 6 and for 20, 21, 50 and 60. These are the values applyEffect gives
		// a pickup branch, while types 7 to 11 and 13 act through updateEffect.
		if (this.type <= 6 || this.type == 60 || this.type == 50 || this.type == 21) {
			return true;
		}
		return this.type == 20;
	}
	public final void updateEffect() {
		// The collected flag guards the spawn, so type 13 creates item 11 only once. For example,
		// posX 130 and posY 60 give tile 5, 2.
		if (this.type == 13) {
			if (!this.collected) {
				GameCanvas.gameState.spawnItem(11, this.posX / 25, this.posY / 25);
			}
			this.collected = true;
			return;
		} else if (this.type == 11) {
			// Paces repeated effects by tick count, so type 11 hurts for 3 and calls
			// moveByFacing(25) on every third tick.
			if (GameThread.ticks % 3L == 0L) {
				GameThread.player.takeDamage(3);
				GameThread.player.moveByFacing(25);
			}
			return;
		} else if (this.type == 9) {
			if (GameThread.ticks % 4L == 0L) {
				GameThread.player.takeDamage(5);
			}
			return;
		} else if (this.type == 7) {
			if (GameThread.ticks % 4L == 0L) {
				GameThread.player.takeDamage(2);
			}
			GameThread.player.isLimping = true;
			return;
		} else if (this.type == 10) {
			if (GameThread.ticks % 6L == 0L) {
				GameThread.player.takeDamage(5);
			}
			return;
		} else if (this.type == 8) {
			GameThread.player.isHeavy = true;
			GameThread.player.moveByFacing(1);
			return;
		}
	}

	/**
	 * Updates bonus state (collection, animation).
	 */
	public final void update() {
		// Expiry is checked before animation, so an expired bonus stops animating the moment it is
		// marked collected.
		if (this.expireTime != 0L && System.currentTimeMillis() > this.expireTime) {
			this.collected = true;
			return;
		}
		switch (this.type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 50:
		case 6:
		case 60:
			return;
		case 7:
			this.animateBlink();
			// A coin can appear only when distanceSquared of the offsets is under 6000 and
			// nextInt() % 100 is below 1.
			if (LandOnFire.distanceSquared(this.posX - GameThread.player.posX, this.posY - GameThread.player.posY) < 6000 && (LandOnFire.nextInt() % 100) < 1) {
				GameCanvas.gameState.spawnCoin((short) ((this.posX - 12) + LandOnFire.nextInt() % 25), (short) ((this.posY - 12) + LandOnFire.nextInt() % 25));
			}
			return;
		case 9:
			this.animateWaving();
			return;
		case 10:
			this.animateSpin();
			return;
		case 8:
			this.animatePulse();
			return;
		case 11:
			this.animateExpiring();
			return;
        case 20: 
		case 21:
			break;
		}
	}

	/**
	 * Advances the expiring animation; once it wraps around, spawns a coin and marks the bonus collected.
	 */
	public final void animateExpiring() {
		// Cycles frames 14, 15 and 16 every 350 ms. At 1050 ms the result drops from 16 back to
		// 14, which is lower than the current frame, so the cycle has wrapped and the bonus turns
		// into a coin.
		int frameIndex = (int) ((System.currentTimeMillis() - this.startTime) / 350L) % 3 + 14;
		if (frameIndex < this.frameIndex) {
			GameCanvas.gameState.spawnCoin(this.posX, this.posY);
			this.collected = true;
			return;
		}
		this.frameIndex = frameIndex;
	}

	public final void animateWaving() {
		// The cast applies to the elapsed difference before the division, and the result steps
		// through frames 8, 9 and 10 every 400 ms.
		this.frameIndex = (int) (System.currentTimeMillis() - this.startTime) / 400 % 3 + 8;
	}

	public final void animatePulse() {
		this.frameIndex = (int) (System.currentTimeMillis() - this.startTime) / 400 % 3 + 5;
	}

	public final void animateSpin() {
		// The step 0, 1, 2, 3 every 500 ms becomes frames 11, 12, 13, 12, so the middle frame
		// repeats.
		this.frameIndex = (int) (System.currentTimeMillis() - this.startTime) / 500 % 4;
		if (this.frameIndex == 3) {
			this.frameIndex = 12;
			return;
		}
		this.frameIndex += 11;
	}

	public final void animateBlink() {
		// Alternates frames 3 and 4 every 200 ms.
		this.frameIndex = (int) (System.currentTimeMillis() - this.startTime) / 200 % 2 + 3;
	}
}
