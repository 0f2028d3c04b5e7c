/*
 * Runs the player and the other actors of a side-view tile game on a grid of 8x8 collision cells
 * read through GameCanvas. The constructor turns a short[] spawn record into an actor. step then
 * moves it in 24.8 fixed point, samples tiles through probeTiles and moveAndCollide, and runs the
 * logic for its kind and state. updateAndRender draws the current frame and advances the
 * animation. A position change reaches collision only once computeBounds rebuilds moveBounds,
 * hitBounds and rangeBounds, so setState marks them dirty and step and handleEvent recompute them
 * at the end. Tile samples, cooldowns, bridge, charge and boss data live in static fields shared
 * by all instances, and actors mostly reach each other through GameCanvas.player and the host
 * links.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One class serves the player (kind 0) and the other actor kinds. kind picks the sprite, how the
 * constructor reads the record and which branch of step runs. state picks the behaviour and
 * animation inside that branch. Because the tile and wall samples are static, they describe
 * whichever actor last called probeTiles or moveAndCollide.
 */
public final class GameActor implements PlayerConstants, EnemyConstants {
	/** Position in 24.8 fixed point. */
	public int fixedX;
	/**
	 * Vertical partner of fixedX. step copies the whole-pixel part of x and y back into both
	 * before adding speeds, so direct writes to x or y survive.
	 */
	private int fixedY;
	/**
	 * Bit 1 mirrors facingLeft and is rewritten at the end of step. 0x10 makes updateAndRender
	 * draw only while isNearPlayer holds. 0x40 freezes the animation and is cleared by setState.
	 * 0x80 hides the actor. 0x100 is set by setMount on whichever actor is currently someone's
	 * host.
	 */
	public int flags;
	/**
	 * Written by setState on each real change. The player logic reads it to tell how a state was
	 * entered, for example state 9 skips its take-off push after state 13.
	 */
	private int prevState = -1;
	/** State to switch to once the current attack animation ends. */
	private int queuedState = -1;
	public int state = -1;
	/**
	 * frame indexes the animation of state and frameTick counts steps within it. A negative
	 * frameTick makes computeBounds and updateAndRender use the single-tile or single-frame sprite
	 * calls instead.
	 */
	public int frame;
	private int frameTick;
	/**
	 * Each box is {left, top, right, bottom} in world pixels. moveBounds comes from sprite box 0
	 * and hitBounds from box 1. rangeBounds is moveBounds widened by 15 on each side and by 10
	 * above and below.
	 */
	public int[] moveBounds;
	public int[] hitBounds;
	public int[] rangeBounds;
	/** Current sag height of a rope bridge. */
	private int sagY = 0;
	/**
	 * Set by setState, and forced on each step for kind 5. The end of step and of handleEvent
	 * rebuild the boxes when it is set, so collision in the next step sees the new state's shape.
	 */
	private boolean boundsDirty;
	private SpriteSet sprite;
	public GameActor grabbed;
	/**
	 * Link to another actor. The player's host is the door, ladder or enemy it is attached to. A
	 * spawned pair points at each other so the creator knows when its child is gone.
	 */
	public GameActor host;
	/**
	 * Static take-off speed chosen during state 8. It keeps the value from the last jump unless a
	 * key press replaces it.
	 */
	private static int jumpSpeedX = 0;
	/**
	 * Speeds are in 1/256 pixel per step, so 1280 moves 5 pixels and 512 moves 2.
	 */
	public int speedX;
	private int speedY;
	private int pendingSpeedX;
	/**
	 * Added to speedY once in step and then zeroed, so it acts for a single step unless a state
	 * sets it again.
	 */
	private int gravity;
	public int x;
	public int y;
	/**
	 * Set by isNearPlayer to the camera distance in 64 by 80 pixel cells. Effects start at 0, and
	 * kind 38 zones with linkId 10 or more are skipped while it is 2 or more.
	 */
	public int distance = 10;
	public boolean facingLeft;
	public int spawnId;
	public int kind;
	public int recordIndex;
	public int drawOrder;
	public int health;
	public int energy;
	public int timer;
	public int range;
	private int extentX;
	private int extentY;
	private int moveDir;
	public int linkId;
	private int targetId;
	private int auxValue;
	/**
	 * While true, tryHurt refuses every hit, land skips fall damage, and together with flyMode the
	 * player moves freely.
	 */
	public static boolean cheatEnabled;
	/**
	 * True while the player stands on a sagging bridge. handleGroundInput and startWalking treat
	 * it like ground, and the jump code clears it.
	 */
	private static boolean onBridge = false;
	private static boolean lockFlag = false;
	/**
	 * Set on the step the player is inside the bridge span, and needed before onBridge can be set.
	 * A player falling in from above is only caught from the following step.
	 */
	private static boolean overBridge = false;
	private static int bridgeY = 0;
	private static int pickupWidth = 8;
	private static int pickupHeight = 8;
	private boolean canCatch = false;
	public boolean riding = false;
	public boolean bounced = false;
	/**
	 * Index 0 to 4 of the key that frees the player from a kind 2 grab. It comes from tickCount %
	 * 5 when the grab starts.
	 */
	private static int escapeKey = -1;
	/**
	 * Created by the kind 0 constructor with 7 entries. Index 3 holds health, starting at
	 * MAX_HEALTH for the difficulty.
	 */
	public static byte[] playerStats;
	private static GameActor sharedEffect;
	/**
	 * Holds the actor last made by spawnEffect, so callers can adjust its position, speed or host
	 * right after the call.
	 */
	private static GameActor spawnedEffect;
	public static GameActor hero;
	/**
	 * Centre of moveBounds after the last moveAndCollide. setStateWithFlags bits 4 and 0x20
	 * realign a new state's box onto this point.
	 */
	private static int centerX;
	private static int centerY;
	/**
	 * Collision values in the tile column under x, filled by probeTiles: the head row, the row
	 * below it, the floor row just under the feet, the feet row and the row below the floor.
	 * tileLeft and tileRight take the next columns at floor level, and tileUpLeft and tileUpRight
	 * the same columns two rows above.
	 */
	private static int tileAtHead;
	private static int tileBelowHead;
	private static int tileAtFeet;
	private static int tileFloor;
	private static int tileFloorNext;
	/**
	 * Highest collision value met by the wall scan in moveAndCollide on each side. A height is the
	 * number of rows from the wall cell down to the scan's bottom row.
	 */
	private static int leftWallTile;
	private static int rightWallTile;
	private static int tileLeft;
	private static int tileRight;
	private static int tileUpLeft;
	private static int tileUpRight;
	private static int leftWallHeight;
	private static int rightWallHeight;
	/**
	 * Set by probeTiles when the floor sample is 8 or more and not 16. landed means the floor
	 * offset should be applied to y, and flatGround stays true unless a step-up or slope was
	 * found.
	 */
	public static boolean onGround;
	private static boolean leftWallHit;
	private static boolean rightWallHit;
	private static boolean flatGround;
	private static boolean landed;
	/**
	 * Sprite id per kind, used for kinds 0 to 10 by the constructor and spawnEffect.
	 */
	public static final int[] spriteIds = {2, 3, 4, 5, 6, 7, 8, 9, 9, 10, 1};
	public static Graphics graphics;
	/**
	 * While positive, updateAndRender counts it down instead of advancing the animation. On
	 * reaching 0 it is pushed to -1 so the next step animates again.
	 */
	private int hitFlash = 0;
	/**
	 * Set when health drops to 1 through step; while set, doors in kind 1 states 9 and 11 refuse
	 * entry. Only reset clears it.
	 */
	private static boolean damageFlag = false;
	/**
	 * Steps during which tryHurt ignores hits; the player's step lowers it by one each time.
	 */
	private static int hurtCooldown;
	private static int jumpStartY;
	private static int fallFrames;
	/**
	 * Steps spent in walk state 5. startWalking resets it only when state 5 is first entered, and
	 * the wall-climb check needs more than 2.
	 */
	private static int walkFrames;
	/**
	 * Permissions cleared at the start of each player step, set by the state handler, and read by
	 * the shared code after the state switch.
	 */
	private static boolean canClimb;
	private static boolean canJump;
	private static boolean canAttack;
	private static boolean canGrabLedge;
	private static boolean canTurn;
	private static int escapeDir;
	public static boolean flyMode = false;
	/**
	 * While positive, player steps cap health at 1 and set damageFlag. Ladders ignore the player
	 * and handleGroundInput uses a different stance rule.
	 */
	private static int ladderCooldown;
	public static GameActor lastActor = null;
	private int stateTimer;
	/**
	 * Raised by presses in player state 51 up to chargeMax, which is copied from a kind 1 state 32
	 * actor's range. When it reaches chargeMax, a boss in states 9 or 10 switches to state 3.
	 */
	public static int chargeLevel;
	private static int chargeMax;
	public static int chargeTarget = 10;
	private static int transitionTimer;
	/**
	 * Enemy detection boxes rebuilt from rangeBounds at the start of each enemy step. The first
	 * step only allocates them, so on that step they are zero boxes that overlap nothing.
	 */
	private int[] sightBounds;
	private int[] reachBounds;
	private static int shotCount = 0;
	/**
	 * The boss fires its normal shot only while this is true. Removing a boss projectile in state
	 * 8 or 14 sets it again, so one such shot is out at a time.
	 */
	public static boolean spawnReady = true;
	public static boolean bossFight = false;
	public static boolean bossCamera = false;
	/** Boss shot sequence: 0 fires the aimed shot, 1 the falling one. */
	private byte[] attackPattern = {0, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1};
	private int patternIndex;
	/**
	 * In the low-energy pattern a shot fires when patternTick reaches patternDelay. With both at 2
	 * the pattern fires on every third qualifying frame.
	 */
	private int patternDelay = 2;
	private int patternTick = 2;

	/**
	 * Drops the boxes so the next computeBounds allocates fresh arrays, and releases grabbed.
	 */
	final void clearBounds() {
		moveBounds = null;
		hitBounds = null;
		rangeBounds = null;
		grabbed = null;
	}

	/**
	 * Moves the 0x100 flag from the old host to the new one, so only the current host carries it.
	 * A null argument only detaches.
	 */
	private void setMount(GameActor newHost) {
		if (this.host != null) {
			this.host.flags &= ~0x100;
			this.host = null;
		}
		if (newHost != null) {
			this.host = newHost;
			newHost.flags |= 0x100;
		}
	}

	/**
	 * Entering state 25 or 9 as the player records the starting height. land and handleEvent(21)
	 * measure the fall from jumpStartY.
	 */
	private void setState(int newState) {
		if (kind == 0 && (newState == 25 || newState == 9)) {
			jumpStartY = y;
		}
		// Re-entering the current state does nothing, so the animation is not restarted.
		// jumpStartY above is still updated on such a call.
		if (newState != state) {
			prevState = state;
			state = newState;
			frame = 0;
			frameTick = 0;
			flags &= ~0x40;
			boundsDirty = true;
		}
	}

	/**
	 * True on the last step of the last frame. Example: 4 frames with delay 3 gives true at frame
	 * 3, frameTick 2. A zero delay holds the frame, so that case is true as soon as the last frame
	 * is shown.
	 */
	private boolean atFrameEnd() {
		if (frame != sprite.frameCount(state) - 1) {
			return false;
		}
		int delay;
		if ((delay = sprite.frameDelay(state, frame)) != 0 && frameTick != delay - 1) {
			return false;
		}
		return true;
	}

	public final int[] computeBounds() {
		// Kinds 38, 6 and 7 keep the fixed boxes set in the constructor and are returned
		// unchanged.
		if (kind != 38 && kind != 6 && kind != 7) {
			boundsDirty = false;
			if (moveBounds == null) {
				moveBounds = new int[4];
				hitBounds = new int[4];
				rangeBounds = new int[4];
			}
			if (sprite != null) {
				if (frameTick >= 0) {
					sprite.getBounds(moveBounds, state, frame, 0, flags, 0, 0);
				} else if (state >= 0) {
					sprite.getBounds(moveBounds, state);
				} else if (frame >= 0) {
					sprite.getBounds(moveBounds, frame, 0, flags, 0, 0);
				}
				if (frameTick >= 0) {
					sprite.getBounds(hitBounds, state, frame, 1, flags, 0, 0);
				} else {
					sprite.getBounds(hitBounds, state, 1, flags, 0, 0);
				}
			}
			// Sprite boxes are offsets from the anchor point x, y, so the position is added here.
			moveBounds[0] += x;
			moveBounds[1] += y;
			moveBounds[2] += x;
			moveBounds[3] += y;
			hitBounds[0] += x;
			hitBounds[1] += y;
			hitBounds[2] += x;
			hitBounds[3] += y;
			// Example: moveBounds {10, 20, 30, 50} gives rangeBounds {-5, 10, 45, 60}.
			rangeBounds[0] = moveBounds[0] - 15;
			rangeBounds[1] = moveBounds[1] - 10;
			rangeBounds[2] = moveBounds[2] + 15;
			rangeBounds[3] = moveBounds[3] + 10;
			return moveBounds;
		}
		return moveBounds;
	}

	/**
	 * Touching edges count as overlap, so {0,0,10,10} and {10,10,20,20} overlap. A box shrunk to a
	 * single point never overlaps, which keeps a zero hit box from scoring.
	 */
	private static boolean overlaps(int[] first, int[] second) {
		if (first[0] > second[2]) {
			return false;
		}
		if (first[2] < second[0]) {
			return false;
		}
		if (first[1] > second[3]) {
			return false;
		}
		if (first[3] < second[1]) {
			return false;
		}
		if (first[0] == first[2] && first[1] == first[3]) {
			return false;
		}
		if (second[0] == second[2] && second[1] == second[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Measures from the point 64, 80 inside the camera. Example: dx 100 and dy 90 give distance 1
	 * + 1 = 2, so the actor counts as far. Otherwise the padded box is tested against the view, or
	 * for kind 6 its moveBounds against the player. The call also updates distance and the boxes.
	 */
	public final boolean isNearPlayer() {
		int dx = x - (GameCanvas.cameraX + 64);
		int dy = y - (GameCanvas.cameraY + 80);
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		distance = dx / 64 + dy / 80;
		if (distance >= 2) {
			return false;
		}
		computeBounds();
		if (kind == 6) {
			if (moveBounds == null) {
				return true;
			}
			return overlaps(GameCanvas.player.moveBounds, moveBounds);
		}
		return overlaps(GameCanvas.viewBounds, rangeBounds);
	}

	public GameActor() {
	}

	/**
	 * Switches state and aligns the new box. Bit 1 delays the switch until after alignment, so the
	 * old state's boxes are used. Bit 4 centres on centerX, and bit 8 moves x to the middle of its
	 * tile: x 13 gives 13 - (5 - 4) = 12. The y bits put y on the last pixel row above a tile
	 * edge: with bit 0x2000 and bottom 37, y = 32 - 1 = 31.
	 */
	private void setStateWithFlags(int newState, int alignFlags) {
		if ((alignFlags & 1) == 0) {
			setState(newState);
			computeBounds();
		}
		if ((alignFlags & 4) != 0) {
			int middle = moveBounds[0] + moveBounds[2] >> 1;
			x += centerX - middle;
		} else if ((alignFlags & 8) != 0) {
			x -= x % 8 - 4;
		}
		if ((alignFlags & 0x2000) != 0) {
			y = (moveBounds[3] / 8 << 3) - 1;
		} else if ((alignFlags & 0x4000) != 0) {
			y = ((moveBounds[3] + 4) / 8 << 3) - 1;
		} else if ((alignFlags & 0x100) != 0) {
			y = (moveBounds[1] / 8 << 3) - 1;
		} else if ((alignFlags & 0x20) != 0) {
			int middle = moveBounds[1] + moveBounds[3] >> 1;
			y += centerY - middle;
		} else if ((alignFlags & 0x400) != 0) {
			y += y - moveBounds[1];
		}
		if ((alignFlags & 1) != 0) {
			setState(newState);
		}
	}

	/**
	 * Enters airborne state 25 centred on the old box (flags 0x20 and 4) and moves 4 pixels down.
	 * Gravity 768 lasts one step here; the state 24/25 handler keeps applying it.
	 */
	private void startJump(int initialYSpeed) {
		setStateWithFlags(25, 36);
		y += 4;
		speedY = initialYSpeed;
		gravity = 768;
	}

	/**
	 * tryHurt takes one point of health from playerStats[3] and starts a cooldown during which
	 * further hits are ignored. It returns true even when health is already 0, and false only
	 * during the cooldown or while the play cheat is on.
	 */
	private static boolean tryHurt(int cooldown) {
		if (hurtCooldown == 0 && !cheatEnabled) {
			hurtCooldown = cooldown;
			// Health stops at 0 and the sound plays only when a point is taken, but the cooldown
			// starts either way.
			if (playerStats[3] > 0) {
				playerStats[3]--;
				GameCanvas.playSound(4);
			}
			return true;
		}
		return false;
	}

	/**
	 * Keeps the player from walking into a solid enemy. If the player moves toward it while in a
	 * state up to 25, the player is placed beside it at half of each width, and a standing player
	 * is dragged along by a kind 9 actor. Example: widths 10 and 20 at enemy x 100 give player x
	 * 100 - 5 - 10 = 85.
	 */
	private void nudgePlayer() {
		if (overlaps(GameCanvas.player.moveBounds, moveBounds) && GameCanvas.player.state <= 25) {
			if (GameCanvas.player.x <= x && GameCanvas.player.speedX > 0) {
				GameCanvas.player.x = x - (GameCanvas.player.moveBounds[2] - GameCanvas.player.moveBounds[0]) / 2 - (moveBounds[2] - moveBounds[0]) / 2;
				GameCanvas.player.pendingSpeedX = 0;
				GameCanvas.player.speedX = 0;
				return;
			}
			if (GameCanvas.player.x > x && GameCanvas.player.speedX < 0) {
				GameCanvas.player.x = x + (GameCanvas.player.moveBounds[2] - GameCanvas.player.moveBounds[0]) / 2 + (moveBounds[2] - moveBounds[0]) / 2;
				GameCanvas.player.pendingSpeedX = 0;
				GameCanvas.player.speedX = 0;
				return;
			}
			if (GameCanvas.player.speedX == 0 && speedX > 0 && kind == 9) {
				GameCanvas.player.speedX = speedX;
			}
		}
	}

	/**
	 * Grabs a ledge cell (value 17) in the row 4 pixels below the top, just past the front edge,
	 * when the cell above it and the cell behind are empty. Example facing right with right edge
	 * 45: col 47/8 = 5 and behind 4, and success snaps x to 40 and y to the row above, in state
	 * 28.
	 */
	private boolean tryClimb() {
		int row = (moveBounds[1] + 4) / 8;
		int col;
		int behind;
		if (facingLeft) {
			behind = (col = (moveBounds[0] - 2) / 8) + 1;
		} else {
			behind = (col = (moveBounds[2] + 2) / 8) - 1;
		}
		if (GameCanvas.getCollision(col, row) == 17 && GameCanvas.getCollision(col, row - 1) <= 0 && GameCanvas.getCollision(behind, row) <= 0) {
			x = facingLeft ? (col << 3) + 8 : col << 3;
			y = (row << 3) - 1;
			setState(28);
			return true;
		}
		return false;
	}

	/** Samples the 8x8 tiles around the actor and returns how far it sinks into the floor. */
	private int probeTiles() {
		computeBounds();
		int offset = 0;
		int top = moveBounds[1];
		int bottom = moveBounds[3] + 1;
		onGround = false;
		// landed starts true whenever the actor moves vertically, so a falling or rising actor
		// gets snapped.
		landed = speedY != 0;
		int col;
		tileAtHead = GameCanvas.getCollision(col = x / 8, top / 8);
		tileBelowHead = GameCanvas.getCollision(col, top / 8 + 1);
		tileFloor = GameCanvas.getCollision(col, bottom / 8);
		tileAtFeet = GameCanvas.getCollision(col, bottom / 8 - 1);
		tileFloorNext = GameCanvas.getCollision(col, bottom / 8 + 1);
		tileLeft = GameCanvas.getCollision(col - 1, bottom / 8);
		tileRight = GameCanvas.getCollision(col + 1, bottom / 8);
		tileUpLeft = GameCanvas.getCollision(col - 1, bottom / 8 - 2);
		tileUpRight = GameCanvas.getCollision(col + 1, bottom / 8 - 2);
		// A floor sample of 8 or more counts as floor, and offset starts as how far the bottom
		// reaches into that cell.
		if (tileFloor >= 8) {
			offset = bottom % 8;
			// Head and the row below both solid means the actor is inside a block, so no floor
			// snap is applied.
			if (tileAtHead >= 10 && tileBelowHead >= 10) {
				landed = false;
			} else if (tileAtFeet >= 8 && (landed || tileAtFeet < 16)) {
				offset += 8;
				tileFloorNext = tileFloor;
				tileFloor = tileAtFeet;
				flatGround = false;
			}
			// Value 16 still gives a floor offset but does not count as standing.
			if (tileFloor != 16) {
				onGround = true;
			}
			// Slopes 12 to 15 and 24 to 27 rise half a pixel per pixel. Example: value 13 with x %
			// 8 = 6 gives slope 3 and offset reduced by 7.
			if (tileFloor >= 12 && tileFloor <= 15 || tileFloor >= 24 && tileFloor <= 27) {
				int slope = x % 8 >> 1;
				if (tileFloor == 12 || tileFloor == 24) {
					offset -= slope;
				} else if (tileFloor == 13 || tileFloor == 25) {
					offset -= slope + 4;
				} else if (tileFloor == 14 || tileFloor == 26) {
					offset -= 4 - slope + 4;
				} else if (tileFloor == 15 || tileFloor == 27) {
					offset -= 4 - slope;
				}
				// Slopes 24 to 27, and 12 to 15 while the player is in slide state 37, sit 5
				// pixels deeper.
				if (tileFloor >= 24 && tileFloor <= 27 || tileFloor >= 12 && tileFloor <= 15 && GameCanvas.player.state == 37) {
					offset -= 5;
				}
				flatGround = false;
				landed = true;
			} else if (tileFloor == 10) {
				offset -= x % 8;
				flatGround = false;
			} else if (tileFloor == 11) {
				offset -= 8 - x % 8;
				flatGround = false;
			}
		}
		return offset;
	}

	/**
	 * Snaps to the floor or ceiling, scans for walls and pushes the actor out of a wall on one
	 * side. The vertical snap happens only when snap is true and probeTiles found landed.
	 */
	private void moveAndCollide(boolean snap) {
		flatGround = true;
		int offset = probeTiles();
		int left = moveBounds[0] - 1;
		int right = moveBounds[2] + 1;
		int top = moveBounds[1];
		// The scan stops 4 pixels above the bottom (8 in states 5 and 11), so low steps do not
		// count as walls.
		int bottom = moveBounds[3] - 4;
		if (state == 5 || state == 11) {
			bottom -= 4;
		}
		leftWallHit = false;
		rightWallHit = false;
		leftWallTile = 0;
		rightWallTile = 0;
		if (snap) {
			if (landed) {
				if (tileFloor >= 8) {
					y -= offset;
				} else if (tileAtHead >= 10) {
					y += 8 - top % 8;
				}
			}
			computeBounds();
			left = moveBounds[0] - 1;
			right = moveBounds[2] + 1;
			top = moveBounds[1];
			bottom = moveBounds[3] - 4;
		}
		// Scans the columns one pixel outside each edge, row by row. A value of 16 or more is a
		// wall, and the first wall on either side ends the whole scan.
		for (int row = top / 8; row <= bottom / 8; row++) {
			int tile;
			if ((tile = GameCanvas.getCollision(left / 8, row)) > leftWallTile) {
				leftWallTile = tile;
				if (tile >= 16) {
					leftWallHeight = bottom / 8 - row + 1;
					leftWallHit = true;
					break;
				}
			}
			if ((tile = GameCanvas.getCollision(right / 8, row)) > rightWallTile) {
				rightWallTile = tile;
				if (tile >= 16) {
					rightWallHeight = bottom / 8 - row + 1;
					rightWallHit = true;
					break;
				}
			}
		}
		// A wall on exactly one side pushes the actor flush against it; walls on both sides
		// cancel. Example: left edge 34 moves by 8 - 41 % 8 - 1 = 6 to 40. A probe at 45 moves x
		// back by 45 % 8 = 5.
		if (snap && flatGround) {
			if (leftWallHit == rightWallHit) {
				rightWallHit = false;
				leftWallHit = false;
			} else if (leftWallHit) {
				x += 8 - (left + 8) % 8 - 1;
				probeTiles();
			} else {
				x -= right % 8;
				probeTiles();
			}
		}
		computeBounds();
		// centerX and centerY feed the alignment bits of setStateWithFlags.
		centerX = moveBounds[0] + moveBounds[2] >> 1;
		centerY = moveBounds[1] + moveBounds[3] >> 1;
	}

	/**
	 * Checks the wall flag on the side the actor moves toward, or the side it faces when speedX is
	 * 0.
	 */
	private boolean facingBlocked() {
		if (speedX < 0) {
			return leftWallHit;
		}
		if (speedX > 0) {
			return rightWallHit;
		}
		if (facingLeft) {
			return leftWallHit;
		}
		return rightWallHit;
	}

	/**
	 * Turns a wall contact into state 36 when canTurn is set and linkId is not 0 (the player asked
	 * to reverse). It needs a value-19 wall at least 3 rows high, and value 19 one column further
	 * at the bottom row. Motion stops and x is pinned against the wall, and state 36 later kicks
	 * off in the other direction.
	 */
	private boolean tryDrop() {
		if (canTurn && linkId != 0) {
			if (facingLeft) {
				if (leftWallTile != 19 || leftWallHeight < 3 || GameCanvas.getCollision(moveBounds[0] / 8 - 1, moveBounds[3] / 8) != 19) {
					return false;
				}
			} else if (rightWallTile != 19 || rightWallHeight < 3 || GameCanvas.getCollision(moveBounds[2] / 8 + 1, moveBounds[3] / 8) != 19) {
				return false;
			}
			linkId = 0;
			gravity = 0;
			pendingSpeedX = 0;
			speedY = 0;
			speedX = 0;
			if (facingLeft) {
				x = (moveBounds[0] / 8 << 3) + 1;
			} else {
				x = (moveBounds[2] / 8 << 3) + 8 - 1;
			}
			setState(36);
			return true;
		}
		return false;
	}

	/**
	 * Tests the column just past the edge in the direction of travel. When the player's flags are
	 * 0 a zero speed picks the right edge, otherwise the left. The loop covers only the bottom
	 * row, so the result is whether that one cell is 19.
	 */
	private boolean floorAhead() {
		int col;
		if (GameCanvas.player.flags == 0) {
			col = speedX < 0 ? moveBounds[0] / 8 - 1 : moveBounds[2] / 8 + 1;
		} else {
			col = speedX > 0 ? moveBounds[2] / 8 + 1 : moveBounds[0] / 8 - 1;
		}
		int lastRow;
		for (int row = lastRow = moveBounds[3] / 8; row <= lastRow; row++) {
			if (GameCanvas.getCollision(col, row) != 19) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same column as floorAhead. Returns false when the cell above the top row is 18 or
	 * the top-row cell is 0, and true otherwise.
	 */
	private boolean wallAheadLow() {
		int col;
		if (GameCanvas.player.flags == 0) {
			col = speedX < 0 ? moveBounds[0] / 8 - 1 : moveBounds[2] / 8 + 1;
		} else {
			col = speedX > 0 ? moveBounds[2] / 8 + 1 : moveBounds[0] / 8 - 1;
		}
		int row = moveBounds[1] / 8;
		if (moveBounds[1] % 8 - 768 < 0 && (GameCanvas.getCollision(col, row - 1) == 18 || GameCanvas.getCollision(col, row) == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the cell below the bottom row in that column is 19.
	 */
	private boolean wallAheadHigh() {
		int col;
		if (GameCanvas.player.flags == 0) {
			col = speedX < 0 ? moveBounds[0] / 8 - 1 : moveBounds[2] / 8 + 1;
		} else {
			col = speedX > 0 ? moveBounds[2] / 8 + 1 : moveBounds[0] / 8 - 1;
		}
		int row = moveBounds[3] / 8;
		if (moveBounds[3] % 8 + 768 > 8 && GameCanvas.getCollision(col, row + 1) != 19) {
			return false;
		}
		return true;
	}

	/**
	 * Clears the static state held between games, including the player and hero references.
	 */
	public static void reset() {
		cheatEnabled = false;
		sharedEffect = null;
		spawnedEffect = null;
		playerStats = null;
		hero = null;
		lastActor = null;
		transitionTimer = 0;
		damageFlag = false;
		hurtCooldown = 0;
		ladderCooldown = 0;
		GameCanvas.player = null;
	}

	/**
	 * Builds an actor from a spawn record: [0] kind, [1] spawnId, [2] and [3] position, [5]
	 * starting state, [6] flags with bit 1 meaning facing left. Later slots depend on kind.
	 */
	public GameActor(short[] data) {
		spawnId = data[1];
		x = data[2];
		y = data[3];
		fixedX = x << 8;
		fixedY = y << 8;
		kind = data[0];
		facingLeft = (data[6] & 1) != 0;
		flags = data[6];
		if (kind >= 0 && kind < 12) {
			sprite = GameCanvas.getSprite(spriteIds[kind]);
		}
		switch (kind) {
		// Only the player allocates playerStats, so any code that reads it needs a player to have
		// been built first.
		case 0:
			drawOrder = 101;
			(playerStats = new byte[7])[3] = PlayerConstants.MAX_HEALTH[GameCanvas.difficulty];
			health = 2;
			energy = 3;
			break;
		case 1:
			drawOrder = 0;
			linkId = data[7];
			targetId = data[8];
			range = data[9];
			extentX = data[10];
			extentY = data[11];
			break;
		// Kinds 3 and 9 read two extents and then share kind 2's setup. Kind 3 gets double energy
		// and kind 2 gets 50 less.
		case 3:
		case 9:
			extentX = data[8];
			extentY = data[9];
			// falls through
		case 2:
			drawOrder = 100;
			energy = EnemyConstants.MAX_ENERGY[GameCanvas.difficulty];
			if (kind == 3) {
				energy += energy;
			}
			if (kind == 2) {
				energy -= 50;
			}
			auxValue = data[7];
			sightBounds = new int[4];
			reachBounds = new int[4];
			break;
		case 4:
			drawOrder = 1;
			if (data[5] == 0) {
				drawOrder = 2;
			}
			linkId = data[9];
			auxValue = data[10];
			break;
		case 5:
			drawOrder = 200;
			break;
		// Record flag 0x10 starts this kind hidden with 0x80.
		case 6:
			drawOrder = 302;
			if ((data[6] & 0x10) != 0) {
				flags |= 0x80;
			}
			linkId = data[11];
			auxValue = data[12];
			break;
		case 7:
			drawOrder = 300;
			linkId = data[7];
			targetId = data[8];
			range = data[11];
			flags |= 0x80;
			break;
		case 8:
			drawOrder = 300;
			flags |= 0x80;
			break;
		// Kind 38 gets no state from the record, only fixed boxes. It starts with 0x10, so it is
		// tested only when near, and it releases both camera locks.
		case 38:
			linkId = data[13];
			targetId = data[14];
			flags |= 0x10;
			GameCanvas.lockX = false;
			GameCanvas.lockY = false;
			break;
		default:
			break;
		}
		if (kind != 38) {
			setState(data[5]);
		}
		// Kinds 0, 2 and 9, and kind 3 outside states 8 and 9, drop onto the ground through
		// settleOnGround. The other kinds get boxes from their sprite or the record.
		if (kind != 0 && kind != 2 && (kind != 3 || state == 8 || state == 9) && kind != 9) {
			if (kind != 6 && kind != 38) {
				if (kind == 7) {
					moveBounds = new int[4];
					hitBounds = new int[4];
					rangeBounds = new int[4];
					moveBounds[0] = x;
					moveBounds[1] = y;
					moveBounds[2] = moveBounds[0] + data[12];
					moveBounds[3] = moveBounds[1] + data[13];
					return;
				}
				computeBounds();
				// A closed kind 1 wall in state 2 writes solid cells at once. A moving platform in
				// state 5 stores its start edge in range and its direction in moveDir.
				if (kind == 1 && state == 2) {
					fillWall(moveBounds, false);
				}
				if (kind == 1 && state == 5) {
					if (extentX != 0) {
						range = moveBounds[0];
					} else {
						range = moveBounds[1];
					}
					moveDir = flags;
				}
			} else {
				// Kinds 6 and 38 take box offsets and sizes from record slots 7 to 10; kind 38
				// also reads its hitBounds size from slots 11 and 12.
				moveBounds = new int[4];
				hitBounds = new int[4];
				rangeBounds = new int[4];
				moveBounds[0] = data[7] + x;
				moveBounds[1] = data[8] + y;
				moveBounds[2] = moveBounds[0] + data[9];
				moveBounds[3] = moveBounds[1] + data[10];
				if (kind == 38) {
					hitBounds[0] = x;
					hitBounds[1] = y;
					hitBounds[2] = hitBounds[0] + data[11];
					hitBounds[3] = hitBounds[1] + data[12];
					return;
				}
				if (state >= 13) {
					flags |= 0x80;
					return;
				}
			}
		} else {
			// Kind 9 remembers its starting left edge in range as the anchor for its moves.
			settleOnGround();
			if (kind == 9) {
				range = moveBounds[0];
				return;
			}
		}
	}

	/** Drops the actor tile by tile until it stands on ground. */
	private void settleOnGround() {
		while (true) {
			// A speedY of 1 makes probeTiles set landed, so the snap in moveAndCollide applies.
			// With no floor, y drops by one cell and it tries again.
			speedY = 1;
			moveAndCollide(true);
			speedY = 0;
			if (onGround) {
				return;
			}
			y += 8;
		}
	}

	public final boolean updateAndRender() {
		if (((flags & 0x10) == 0 || isNearPlayer()) && (flags & 0x80) == 0) {
			int cameraX = GameCanvas.cameraX;
			int cameraY = GameCanvas.cameraY;
			if (sprite != null) {
				// Kinds other than 0, 2, 3, 9 and 5 lose the mirror bit before drawing; step sets
				// it again from facingLeft.
				if (kind != 0 && kind != 2 && kind != 3 && kind != 9 && kind != 5) {
					flags &= ~1;
				}
				if (frameTick >= 0) {
					sprite.drawFrame(graphics, state, frame, x, y, flags, cameraX, cameraY);
				} else if (state >= 0) {
					sprite.drawTile(graphics, state, x, y, flags);
				} else if (frame >= 0) {
					sprite.drawFrameAt(graphics, frame, x, y, flags, cameraX, cameraY);
				}
			}
		}
		// Animation pauses while a message is shown (messageTimer above 0), and also while
		// hitFlash runs.
		if (GameCanvas.messageTimer <= 0) {
			if (hitFlash > 0) {
				hitFlash--;
				if (hitFlash == 0) {
					hitFlash--;
				}
			} else {
				int delay;
				// Advances only when not frozen by 0x40 and the frame has a delay. Example with
				// delay 3: frameTick counts 1, 2, 3, then resets and the frame moves on, so each
				// frame shows for 3 steps. Past the last frame it wraps to 0.
				if ((flags & 0x40) == 0 && sprite != null && frameTick >= 0 && (delay = sprite.frameDelay(state, frame)) != 0) {
					frameTick++;
					if (delay <= frameTick) {
						frameTick = 0;
						frame++;
						if (frame >= sprite.frameCount(state)) {
							frame = 0;
							hitFlash = 0;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Applies an event to the player. event selects the effect, and source gives the position of
	 * whatever caused it.
	 */
	private void handleEvent(int event, int newState, int param, GameActor source) {
		switch (event) {
		// Event 4 hurts unless already in state 4 and knocks away from source at 1536. Knockback
		// stops if either wall sample is 18. If health reached 0, the state is left for step to
		// turn into death.
		case 4:
			if (state != 4 && tryHurt(7)) {
				if (playerStats[3] == 0) {
					return;
				}
				GameCanvas.player.energy = 3;
				setState(4);
				facingLeft = source.x < x;
				speedX = facingLeft ? 1536 : -1536;
				if (leftWallTile != 18 && rightWallTile != 18) {
					break;
				}
				speedX = 0;
			}
			break;
		case 6:
			setState(newState);
			x = 0;
			y = source.y;
			gravity = 0;
			speedY = 0;
			speedX = 0;
			break;
		case 18:
			tryHurt(20);
			break;
		// Event 20 hurts and switches to falling state 25; energy refills to 3 on each hit.
		case 20:
			setState(25);
			tryHurt(7);
			GameCanvas.player.energy = 3;
			break;
		case 21:
			// fall damage grows with the height fallen
			if (GameCanvas.pendingCount <= 0) {
				// Example: landing 96 pixels below jumpStartY is 12 cells, so 12 - 9 = 3 points
				// are lost. Health is then clamped at 0.
				playerStats[3] -= (y - jumpStartY) / 8 - 9;
			}
			GameCanvas.playSound(4);
			if (playerStats[3] < 0) {
				playerStats[3] = 0;
			}
			break;
		// Event 32 sets bit 4 in health when health is above 1, which makes the next player step
		// skip the attack key. Otherwise a source within 75 pixels sets health to 0, which step
		// turns into 1 plus damageFlag.
		case 32: {
			if (health > 1) {
				health |= 4;
				break;
			}
			int dx;
			if ((dx = x - source.x) > -75 && dx < 75) {
				health = 0;
			}
			break;
		}
		case 34:
			gravity = 0;
			speedY = 0;
			speedX = 0;
			break;
		case 36:
			x = 0;
			break;
		default:
			break;
		}
		if (boundsDirty) {
			computeBounds();
		}
	}

	/**
	 * Creates a bare actor with no record, with the given kind, state and draw order, registers it
	 * with GameCanvas and leaves it in spawnedEffect. With atPlayer it starts at the player's left
	 * edge and focusY, falling 5 pixels per step; otherwise it starts at this actor.
	 */
	private void spawnEffect(int effectKind, int effectState, int order, boolean atPlayer) {
		(spawnedEffect = new GameActor()).distance = 0;
		spawnedEffect.kind = effectKind;
		if (effectKind >= 0 && effectKind < 12) {
			spawnedEffect.sprite = GameCanvas.getSprite(spriteIds[effectKind]);
		}
		spawnedEffect.setState(effectState);
		spawnedEffect.drawOrder = order;
		if (atPlayer) {
			spawnedEffect.x = GameCanvas.player.moveBounds[0];
			spawnedEffect.y = GameCanvas.focusY;
			spawnedEffect.speedX = 0;
			spawnedEffect.speedY = 1280;
		} else {
			spawnedEffect.x = x;
			spawnedEffect.y = y;
		}
		spawnedEffect.facingLeft = facingLeft;
		spawnedEffect.computeBounds();
		GameCanvas.registerObject(spawnedEffect);
	}

	public final void step() {
		// Adds the whole-pixel change made to x since the last step while keeping the fraction.
		// Example: fixedX 0x1280 (x 18 plus half a pixel) with x set to 20 becomes 0x1480.
		fixedX += x - (fixedX >> 8) << 8;
		fixedY += y - (fixedY >> 8) << 8;
		fixedX += speedX;
		fixedY += speedY;
		speedY += gravity;
		pendingSpeedX = 0;
		gravity = 0;
		x = fixedX >> 8;
		y = fixedY >> 8;
		// Each branch reads the boxes and static tile samples of the current step. The shared tail
		// below caps falling speed, rebuilds the boxes and syncs the mirror bit.
		kindSwitch: switch (kind) {
		case 0: {
			// Falling is capped at 8 pixels per step, and fallFrames counts steps spent at the
			// cap.
			if (speedY > 2048) {
				speedY = 2048;
				fallFrames++;
			} else {
				fallFrames = 0;
			}
			if (playerStats[3] == 0) {
				setState(26);
			}
			if (hurtCooldown > 0) {
				hurtCooldown--;
			}
			if (ladderCooldown > 0) {
				ladderCooldown--;
				if (health > 1) {
					health = 1;
					damageFlag = true;
				}
			} else if (health <= 1) {
				health = 2;
			}
			// Only states up to 25 snap to the floor; ledge, slide and later states keep their
			// position.
			moveAndCollide(state <= 25);
			// With the cheat and flyMode on, the player moves 20 pixels per step for the first
			// matching key mask and skips all other logic.
			if (cheatEnabled && flyMode) {
				speedY = 0;
				speedX = 0;
				if (!GameCanvas.isKeyPressed(4112) && !GameCanvas.isKeyHeld(4112)) {
					if (!GameCanvas.isKeyPressed(8256) && !GameCanvas.isKeyHeld(8256)) {
						if (!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyHeld(16388)) {
							if (!GameCanvas.isKeyPressed(33024) && !GameCanvas.isKeyHeld(33024)) {
								break;
							}
							y += 20;
							break;
						}
						y -= 20;
						break;
					}
					x += 20;
					break;
				}
				x -= 20;
				break;
			}
			canClimb = false;
			canJump = false;
			canAttack = false;
			canGrabLedge = false;
			canTurn = false;
			// Cases that break stateHandled skip the shared ground code after the switch. States
			// 0, 1 and 5 fall out of the switch into the ceiling check and shared code. State 35
			// breaks standing, which skips only the ceiling check.
			stateHandled: {
				standing: {
					switch (state) {
					case 0:
					case 1:
						break;
					// States 2 and 3 go through a door. When state 2 ends with a host, the player
					// appears at the bottom centre of the linked door in state 3 and drops the
					// link. Without a host it returns to idle state 0.
					case 2:
					case 3:
						GameCanvas.updateCamera(GameCanvas.smoothFlag);
						if (atFrameEnd()) {
							if (state == 2 && host != null) {
								// When range is 1 the door waits for panelOffset to reach panelTarget
								// before the player leaves through the linked host.
								if (host.range != 1 || GameCanvas.panelTarget == GameCanvas.panelOffset) {
									facingLeft = host.facingLeft;
									x = host.moveBounds[0] + host.moveBounds[2] >> 1;
									y = host.moveBounds[3];
									computeBounds();
									if (host.range == 1) {
										GameCanvas.updateCamera(GameCanvas.snapFlag);
										GameCanvas.panelTarget = 0;
									}
									setState(3);
									setMount(null);
								}
							} else {
								setState(0);
							}
						}
						speedX = 0;
						break stateHandled;
					// Hurt state: speed halves each step (1536, 768, 384 and so on). Falls if
					// there is no ground, and when the animation ends, normal input resumes.
					case 4: {
						speedX /= 2;
						speedY = 0;
						gravity = 0;
						if (!onGround) {
							startJump(0);
						}
						if ((facingLeft ? leftWallTile : rightWallTile) >= 17) {
							speedX = 0;
						}
						if (atFrameEnd()) {
							grabbed = null;
							handleGroundInput();
						}
						break stateHandled;
					}
					// Against a wall of 17 or more: a wall 2 rows high stops the walk. After more
					// than 2 walking steps with a value-19 cell ahead it tries a ledge grab, and
					// if that fails it only stops.
					case 5:
						walkFrames++;
						if (speedX != 0) {
							int wallHeight = facingLeft ? leftWallHeight : rightWallHeight;
							if ((facingLeft ? leftWallTile : rightWallTile) >= 17) {
								if (wallHeight == 2) {
									speedX = 0;
									speedY = 0;
									break stateHandled;
								}
								if (walkFrames > 2 && floorAhead()) {
									if (tryClimb()) {
										gravity = 0;
										speedY = 0;
										speedX = 0;
										break stateHandled;
									}
									speedX = 0;
									break stateHandled;
								}
							}
						}
						break;
					// At the end the player rises 16 pixels and moves half a width forward, then
					// settles into state 1 at the middle of its tile.
					case 6:
						if (atFrameEnd()) {
							y -= 16;
							x += !facingLeft ? (moveBounds[2] - moveBounds[0]) / 2 : -(moveBounds[2] - moveBounds[0]) / 2;
							setStateWithFlags(1, 9);
						}
						break stateHandled;
					// Jump states. Example arc: -2048 with gravity 768 moves 8, 5 and 2 pixels up,
					// about 15 pixels of rise before falling. State 10 repeats its upward push
					// every step.
					case 7:
					case 9:
					case 10:
						canTurn = true;
						canClimb = true;
						canGrabLedge = true;
						gravity = 768;
						if (frame == 1 && frameTick == 0 && state != 7 && prevState != 13 && state != 10) {
							if (GameCanvas.isKeyHeld(4114)) {
								facingLeft = true;
								speedX = -1280;
							} else if (GameCanvas.isKeyHeld(8264)) {
								facingLeft = false;
								speedX = 1280;
							}
							speedY = -2048;
						} else if (state == 10) {
							if (GameCanvas.isKeyHeld(4114)) {
								facingLeft = true;
								speedX = -640;
							} else if (GameCanvas.isKeyHeld(8264)) {
								facingLeft = false;
								speedX = 640;
							}
							speedY = -2048;
						}
						if (facingBlocked()) {
							if (tryDrop()) {
								break stateHandled;
							}
							if (state == 7) {
								speedX = speedX > 0 ? 256 : -256;
							}
						}
						// Falling onto a cell of 10 or more at the feet, floor or next row ends
						// the jump through land.
						if (speedY > 0 && (tileAtFeet >= 10 || tileFloor >= 10 || tileFloorNext >= 10)) {
							land();
						}
						if (atFrameEnd()) {
							setStateWithFlags(25, 36);
							moveAndCollide(true);
						}
						break stateHandled;
					// Pre-jump crouch. A tap picks the direction into jumpSpeedX, and at the end
					// of the animation the player leaves in state 9. All three upward speeds are
					// the same -2048.
					case 8:
						speedY = 0;
						speedX = 0;
						if (GameCanvas.isKeyPressed(4114)) {
							speedX = -1280;
							jumpSpeedX = -1280;
							facingLeft = true;
						} else if (GameCanvas.isKeyPressed(8264)) {
							speedX = 1280;
							jumpSpeedX = 1280;
							facingLeft = false;
						}
						if (atFrameEnd()) {
							GameCanvas.playSound(5);
							setState(9);
							speedX = jumpSpeedX;
							speedY = -2048;
							// All three branches set the same speed, so onBridge and carryCount
							// only matter for being cleared here.
							if (onBridge) {
								speedY = -2048;
							}
							onBridge = false;
							if (GameCanvas.carryCount > 0) {
								speedY = -2048;
							}
							GameCanvas.carryCount = -1;
						}
						break stateHandled;
					// State 11 keeps running while a horizontal key is held, and otherwise returns
					// to 35 or 1. A blocked run stops and recentres the box with flag 4.
					case 11:
						if (!onGround) {
							canJump = false;
							startJump(0);
							break stateHandled;
						}
						if (GameCanvas.isKeyHeld(4112)) {
							speedX = -1536;
							facingLeft = true;
						} else if (GameCanvas.isKeyHeld(8256)) {
							speedX = 1536;
							facingLeft = false;
						} else if (prevState == 35) {
							speedX = 0;
							setState(35);
						} else if (atFrameEnd()) {
							speedX = 0;
							setState(1);
						}
						if (facingBlocked() && speedX != 0) {
							speedX = 0;
							setStateWithFlags(state, 4);
						}
						break stateHandled;
					// States 12 and 13 climb a wall up or down at 3 pixels per step while the key
					// is held, and fall back to hanging state 14 on release. Each step also tries
					// a ledge grab.
					case 12:
						if (tileAtHead >= 10) {
							speedY = 0;
						}
						if (GameCanvas.isKeyHeld(16388)) {
							if (wallAheadLow()) {
								speedY = -768;
							} else {
								speedY = 0;
							}
							canTurn = false;
						} else {
							setState(14);
						}
						if (tryClimb()) {
							gravity = 0;
							speedY = 0;
							speedX = 0;
						}
						break stateHandled;
					case 13:
						if (GameCanvas.isKeyHeld(33024)) {
							if (wallAheadHigh()) {
								speedY = 768;
							} else {
								int col;
								if (GameCanvas.player.flags == 0) {
									col = speedX < 0 ? moveBounds[0] / 8 - 1 : moveBounds[2] / 8 + 1;
								} else {
									col = speedX > 0 ? moveBounds[2] / 8 + 1 : moveBounds[0] / 8 - 1;
								}
								int row = moveBounds[3] / 8;
								// Where the wall ends under the feet (next cell down is 0), the
								// player leaves the wall in state 9 at 640 away from its facing.
								if (moveBounds[3] % 8 + 768 > 8 && GameCanvas.getCollision(col, row + 1) == 0) {
									setState(9);
									speedX = facingLeft ? 640 : -640;
								}
								speedY = 0;
							}
							canTurn = false;
						} else {
							setState(14);
						}
						if (tryClimb()) {
							gravity = 0;
							speedY = 0;
							speedX = 0;
						}
						break stateHandled;
					// Hanging on a wall with no gravity. Over a value-19 cell ahead the keys start
					// a climb; otherwise only the downward key slides it down.
					case 14:
						canClimb = true;
						gravity = 0;
						if (tileAtHead >= 10) {
							speedY = 0;
						}
						if (floorAhead()) {
							canGrabLedge = true;
							if (GameCanvas.isKeyPressed(16388)) {
								setState(12);
							} else if (GameCanvas.isKeyPressed(33024)) {
								setState(13);
							} else {
								speedY = 0;
								canTurn = true;
							}
							if (!tryDrop() && atFrameEnd() && tryClimb()) {
								gravity = 0;
								speedY = 0;
								speedX = 0;
							}
							break stateHandled;
						}
						canGrabLedge = false;
						speedX = 0;
						speedY = 0;
						if (GameCanvas.isKeyHeld(33024)) {
							speedY = 768;
							canTurn = false;
						} else {
							speedY = 0;
							canTurn = true;
						}
						tryDrop();
						break stateHandled;
					// States 15 to 18 climb the ladder. Movement goes on only while the sampled
					// cell in that direction is 7, at 4 pixels per step, and releasing the key
					// returns to ladder idle state 19.
					case 15:
						if (GameCanvas.isKeyHeld(16388)) {
							GameCanvas.player.speedX = 0;
							if (tileAtHead != 7) {
								GameCanvas.player.speedY = 0;
								break stateHandled;
							}
							GameCanvas.player.speedY = -1024;
							break stateHandled;
						}
						GameCanvas.player.setState(19);
						GameCanvas.player.speedX = 0;
						GameCanvas.player.speedY = 0;
						break stateHandled;
					case 16:
						if (GameCanvas.isKeyHeld(33024)) {
							GameCanvas.player.speedX = 0;
							if (tileAtFeet != 7) {
								GameCanvas.player.speedY = 0;
								// Reaching a 0 cell under the feet starts the step-off state 22.
								if (tileAtFeet == 0) {
									GameCanvas.player.setState(22);
								}
								break stateHandled;
							}
							GameCanvas.player.speedY = 1024;
							break stateHandled;
						}
						GameCanvas.player.setState(19);
						GameCanvas.player.speedX = 0;
						GameCanvas.player.speedY = 0;
						break stateHandled;
					case 17:
						if (GameCanvas.isKeyHeld(4112)) {
							GameCanvas.player.speedY = 0;
							if (tileUpLeft == 7 && leftWallTile == 7) {
								GameCanvas.player.speedX = -1024;
								break stateHandled;
							}
							GameCanvas.player.speedX = 0;
							if (leftWallTile == 0) {
								GameCanvas.player.setState(20);
							}
							break stateHandled;
						}
						GameCanvas.player.setState(19);
						GameCanvas.player.speedX = 0;
						GameCanvas.player.speedY = 0;
						break stateHandled;
					case 18:
						if (GameCanvas.isKeyHeld(8256)) {
							GameCanvas.player.speedY = 0;
							if (tileUpRight == 7 && rightWallTile == 7) {
								GameCanvas.player.speedX = 1024;
								break stateHandled;
							}
							GameCanvas.player.speedX = 0;
							if (rightWallTile == 0) {
								GameCanvas.player.setState(21);
							}
							break stateHandled;
						}
						GameCanvas.player.setState(19);
						GameCanvas.player.speedX = 0;
						GameCanvas.player.speedY = 0;
						break stateHandled;
					// Ladder idle. Each held key mask picks a climb state, and the later checks
					// win when several are held. Keys 2 or 8 jump off sideways when that side is
					// open.
					case 19:
						GameCanvas.player.speedX = 0;
						GameCanvas.player.speedY = 0;
						if (GameCanvas.isKeyHeld(16388)) {
							GameCanvas.player.setState(15);
						}
						if (GameCanvas.isKeyHeld(33024)) {
							GameCanvas.player.setState(16);
						}
						if (GameCanvas.isKeyHeld(4112)) {
							GameCanvas.player.setState(17);
						}
						if (GameCanvas.isKeyHeld(8256)) {
							GameCanvas.player.setState(18);
						}
						if (GameCanvas.isKeyHeld(2) && leftWallTile == 0) {
							facingLeft = true;
							speedX = -1280;
							GameCanvas.player.setState(9);
						}
						if (GameCanvas.isKeyHeld(8) && rightWallTile == 0) {
							facingLeft = false;
							speedX = 1280;
							GameCanvas.player.setState(9);
						}
						break stateHandled;
					// States 20 and 21 leave the ladder sideways with a jump at the end of their
					// animation, unless the key is released first.
					case 20:
						if (GameCanvas.wasKeyReleased(4112)) {
							GameCanvas.player.setState(19);
							GameCanvas.player.speedX = 0;
							GameCanvas.player.speedY = 0;
							break stateHandled;
						}
						if (atFrameEnd()) {
							facingLeft = true;
							speedX = -1280;
							GameCanvas.player.setState(9);
						}
						break stateHandled;
					case 21:
						if (GameCanvas.wasKeyReleased(8256)) {
							GameCanvas.player.setState(19);
							GameCanvas.player.speedX = 0;
							GameCanvas.player.speedY = 0;
							break stateHandled;
						}
						if (atFrameEnd()) {
							facingLeft = false;
							speedX = 1280;
							GameCanvas.player.setState(9);
						}
						break stateHandled;
					// At the end of step-off, the player falls from here and jumpStartY is reset
					// so fall damage counts from the ladder's foot.
					case 22:
						if (GameCanvas.wasKeyReleased(33024)) {
							GameCanvas.player.setState(19);
							GameCanvas.player.speedX = 0;
							GameCanvas.player.speedY = 0;
							break stateHandled;
						}
						if (atFrameEnd()) {
							speedX = 0;
							setStateWithFlags(24, 1032);
							jumpStartY = y;
						}
						break stateHandled;
					// Airborne. Steering is 5 pixels per step. The branch runs while the floor
					// below is open (under 12 with the next row under 10) or is 19, and land runs
					// otherwise.
					case 24:
					case 25:
						canTurn = true;
						canClimb = true;
						canGrabLedge = true;
						if (GameCanvas.isKeyHeld(4114)) {
							facingLeft = true;
							speedX = -1280;
						} else if (GameCanvas.isKeyHeld(8264)) {
							facingLeft = false;
							speedX = 1280;
						}
						if (tileFloor < 12 && tileFloorNext < 10 || tileFloor == 19) {
							gravity = 768;
							// a shaft exactly two tiles wide with climbable walls on both sides
							boolean inShaft;
							shaftCheck: {
								if (!onGround) {
									int leftCol = moveBounds[0] / 8;
									int rightCol = moveBounds[2] / 8;
									int topRow = moveBounds[1] / 8;
									int bottomRow = moveBounds[3] / 8;
									for (int row = topRow; row <= bottomRow; row++) {
										if (GameCanvas.getCollision(leftCol - 1, row) != 18 || GameCanvas.getCollision(rightCol + 1, row) != 18) {
											inShaft = false;
											break shaftCheck;
										}
									}
									if (rightCol - leftCol == 2) {
										inShaft = true;
									} else {
										inShaft = false;
									}
								} else {
									inShaft = false;
								}
							}
							// In a shaft with 18 on both sides of every row, the player moves 2
							// pixels toward the opposite wall and slides down 3 pixels per step
							// with no gravity.
							if (inShaft) {
								x += facingLeft ? 2 : -2;
								speedX = 1;
								moveAndCollide(true);
								speedX = 0;
								speedY = 768;
								gravity = 0;
							} else if (facingBlocked()) {
								speedX = 0;
								if (tileFloor == 19) {
									if (leftWallTile == 0) {
										x -= 8;
									}
									if (rightWallTile == 0) {
										x += 8;
									}
								}
								if (floorAhead() && wallAheadLow() && wallAheadHigh()) {
									setState(14);
									break stateHandled;
								}
								if (tryDrop()) {
									break stateHandled;
								}
								if (speedX != 0) {
									speedX = speedX > 0 ? 256 : -256;
								}
							}
							if (state != 24 && atFrameEnd()) {
								setState(24);
							}
							// Standing on a bridge or carried by a platform ends the fall at once
							// in state 1.
							if (!onBridge && GameCanvas.carryCount <= 0) {
								break stateHandled;
							}
							setState(1);
							speedX = 0;
							break stateHandled;
						}
						land();
						break stateHandled;
					// Dying: the 2560 fall speed is cut to the 2048 cap at the end of step. When
					// the animation ends the screen changes to 12. break kindSwitch skips all
					// shared player code.
					case 26:
						if (frame == 1 && frameTick == 0) {
							GameCanvas.playSound(4);
						}
						speedX >>= 2;
						speedY = 0;
						if (!onSolidGround()) {
							speedY = 2560;
						}
						gravity = 0;
						if (atFrameEnd()) {
							GameCanvas.setScreen(12);
						}
						break kindSwitch;
					// Ledge hang. Entered from state 30, it stays until the up key or the facing
					// direction key is held, then climbs with 29. The down key drops off at 5
					// pixels per step.
					case 28:
						if (prevState != 30 || GameCanvas.isKeyHeld(16388) || facingLeft && GameCanvas.isKeyHeld(4114) || !facingLeft && GameCanvas.isKeyHeld(8264)) {
							setState(29);
						}
						if (GameCanvas.isKeyPressed(33024)) {
							startJump(1280);
						}
						break stateHandled;
					// Pull-up end: the player moves 4 pixels forward and stands in 35 on a
					// value-21 floor, otherwise in 1.
					case 29:
						if (atFrameEnd()) {
							x += facingLeft ? -4 : 4;
							setStateWithFlags(tileFloor == 21 ? 35 : 1, 9);
						}
						break stateHandled;
					case 30:
						if (atFrameEnd()) {
							setState(28);
						}
						break stateHandled;
					// Attack chain 32, 33, 34. A press during 32 or 33 queues the next state,
					// which starts when the current animation ends. Without a queued state, ground
					// input resumes.
					case 32:
					case 33:
						if (queuedState == -1 && GameCanvas.isKeyPressed(65568)) {
							queuedState = state + 1;
						}
						// falls through
					case 34:
						canAttack = false;
						if (atFrameEnd()) {
							if (state == 34) {
								GameCanvas.playSound(6);
							}
							if (queuedState != -1) {
								setState(queuedState);
								queuedState = -1;
							} else {
								handleGroundInput();
							}
						}
						break stateHandled;
					case 35:
						break standing;
					// Wall kick: frozen until the animation ends, then facing flips and the player
					// leaves at 1536. It rises at -2048 unless the head cell is 18.
					case 36:
						gravity = 0;
						pendingSpeedX = 0;
						speedY = 0;
						speedX = 0;
						if (atFrameEnd()) {
							facingLeft = !facingLeft;
							speedX = facingLeft ? -1536 : 1536;
							speedY = tileAtHead == 18 ? 0 : -2048;
							setStateWithFlags(9, 36);
						}
						break stateHandled;
					// Slide continues only while the floor is one of the slope values.
					case 37:
						canJump = true;
						if (tileFloor != 11 && tileFloor != 10 && tileFloor != 24 && tileFloor != 25 && tileFloor != 26 && tileFloor != 27
								&& tileFloor != 12 && tileFloor != 13 && tileFloor != 14 && tileFloor != 15) {
							setState(25);
						}
						break stateHandled;
					// Caught by a kind 4 state 12 trap. In state 48 a key picks escapeDir, and on
					// frame 3 or 6 the player is thrown 15 pixels out in state 7. Directions 0 and
					// 1 go sideways at 1536, and 2 and 3 go at 1024 while falling at 1792.
					case 47:
						speedY = 0;
						speedX = 0;
						if (atFrameEnd()) {
							escapeDir = -1;
							setState(48);
						}
						break stateHandled;
					case 48:
						if (GameCanvas.isKeyPressed(2)) {
							escapeDir = 0;
							facingLeft = true;
							GameCanvas.clearKeys();
						} else if (GameCanvas.isKeyPressed(8)) {
							escapeDir = 1;
							facingLeft = false;
							GameCanvas.clearKeys();
						} else if (GameCanvas.isKeyPressed(4112)) {
							escapeDir = 2;
							facingLeft = true;
							GameCanvas.clearKeys();
						} else if (GameCanvas.isKeyPressed(8256)) {
							escapeDir = 3;
							facingLeft = false;
							GameCanvas.clearKeys();
						}
						if (escapeDir != -1 && (frame == 3 || frame == 6)) {
							if (escapeDir != 0 && escapeDir != 1) {
								x += facingLeft ? -15 : 15;
								speedX = facingLeft ? -1024 : 1024;
								speedY = 1792;
							} else {
								x += facingLeft ? -15 : 15;
								speedX = facingLeft ? -1536 : 1536;
								speedY = 0;
							}
							setState(7);
							escapeDir = -1;
						}
						break stateHandled;
					// Held by a kind 2 enemy, which clears host when it lets go.
					case 49:
						if (host == null) {
							handleGroundInput();
						}
						break stateHandled;
					// Charging: each press of 65568 while chargeTarget equals chargeMax raises
					// chargeLevel, clamped to 0..chargeMax. Any other key press leaves for walk
					// state 5.
					case 51:
						speedX = 0;
						speedY = 0;
						if (chargeTarget == chargeMax && GameCanvas.isKeyPressed(65568)) {
							if (++chargeLevel > chargeMax) {
								chargeLevel = chargeMax;
							}
							if (chargeLevel < 0) {
								chargeLevel = 0;
							}
							GameCanvas.clearKeys();
							break stateHandled;
						}
						if (GameCanvas.anyKeyPressed()) {
							setState(5);
						}
						break stateHandled;
					default:
						if (atFrameEnd() && !handleGroundInput()) {
							setState(1);
						}
						break stateHandled;
					}
					// A solid cell at the head forces state 35.
					if (tileAtHead >= 10) {
						setState(35);
					}
				}
				// Holding 33024 while standing still on a ledge cell (17) turns toward the open
				// side. It snaps x to the tile edge and hangs over it in state 30.
				if (GameCanvas.isKeyHeld(33024)) {
					boolean hanging;
					if (speedX == 0 && tileFloor == 17) {
						if (tileLeft == 0) {
							facingLeft = false;
						}
						if (tileRight == 0) {
							facingLeft = true;
						}
						x = (x / 8 << 3) + (facingLeft ? 8 : 0);
						gravity = 0;
						speedY = 0;
						speedX = 0;
						setStateWithFlags(30, 16385);
						hanging = true;
					} else {
						hanging = false;
					}
					if (hanging) {
						grabbed = null;
						break stateHandled;
					}
				}
				// handleGroundInput returns false only when there is no ground, so the player
				// starts falling.
				if (!handleGroundInput()) {
					grabbed = null;
					canJump = false;
					startJump(0);
				}
				// While on a sagging rope bridge the player's feet are pinned to bridgeY, the sag
				// height.
				if (onBridge) {
					int height = GameCanvas.player.moveBounds[3] - GameCanvas.player.moveBounds[1];
					int oldTop = GameCanvas.player.moveBounds[1];
					GameCanvas.player.moveBounds[3] = bridgeY;
					GameCanvas.player.moveBounds[1] = bridgeY - height;
					GameCanvas.player.y += GameCanvas.player.moveBounds[1] - oldTop;
				}
			}
			// Touching collision value 2 at the floor, the head or just below y skips all of this
			// and kills the player at the bottom of the case.
			if (tileFloor != 2 && tileAtHead != 2 && GameCanvas.getCollision(x / 8, (y + 1) / 8) != 2) {
				if (GameCanvas.lockX && GameCanvas.player.moveBounds[1] < GameCanvas.cameraY + 5) {
					GameCanvas.player.speedY = 0;
				}
				if (GameCanvas.lockY && GameCanvas.player.moveBounds[2] > GameCanvas.cameraX + 128 - 5) {
					GameCanvas.player.speedX = 0;
				}
				// Value 20 at head or floor hurts with a 20-step cooldown, and the hurt state
				// starts only when no cooldown is running.
				if (tileAtHead == 20 || tileFloor == 20) {
					if (hurtCooldown == 0) {
						setState(4);
					}
					handleEvent(18, 0, 0, this);
				}
				if (health == 0) {
					health = 1;
					damageFlag = true;
				}
				// Bit 4, set by event 32, blocks the attack key for this one step and is then
				// cleared.
				if ((health & 4) != 0) {
					health &= ~4;
				} else if (canAttack && GameCanvas.isKeyPressed(65568)) {
					speedX = 0;
					speedY = 0;
					gravity = 0;
					setState(32);
				}
				// The jump key with an up or side key either jumps at once in the air (state 9,
				// clearing bridge and carry) or picks jumpSpeedX and crouches in 8. From a slide
				// it jumps directly at -2048. Speeds are zeroed afterwards, so the take-off speed
				// comes from the state 8 or 9 handler.
				if (canJump && GameCanvas.isKeyPressed(16398)) {
					if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8)) {
						if (!onGround && !onBridge && GameCanvas.carryCount <= 0) {
							setState(9);
							onBridge = false;
							lockFlag = false;
							GameCanvas.carryCount = -1;
						} else {
							if (GameCanvas.isKeyPressed(2)) {
								facingLeft = true;
								jumpSpeedX = -1280;
							} else if (GameCanvas.isKeyPressed(8)) {
								facingLeft = false;
								jumpSpeedX = 1280;
							} else if (GameCanvas.isKeyPressed(16388)) {
								jumpSpeedX = 0;
							}
							if (GameCanvas.player.state == 37) {
								speedY = -2048;
								setState(9);
							} else {
								setState(8);
							}
						}
					}
					speedX = 0;
					speedY = 0;
				}
				// Away from ladder cells (7) it tries a ledge grab, then a second grab 10 pixels
				// further out that goes straight to pull-up 29. A jumping or falling player that
				// meets ladder cells latches onto them in state 19.
				if (canClimb) {
					if (tileAtHead != 7 && tileBelowHead != 7 || tileAtFeet != 7) {
						if (canGrabLedge) {
							if (!tryClimb()) {
								int row = (moveBounds[1] + 4) / 8;
								int col;
								int behind;
								if (facingLeft) {
									behind = (col = (moveBounds[0] - 10) / 8) + 1;
								} else {
									behind = (col = (moveBounds[2] + 10) / 8) - 1;
								}
								boolean caught;
								if (GameCanvas.getCollision(col, row) == 17 && GameCanvas.getCollision(col, row - 1) <= 0 && GameCanvas.getCollision(behind, row) <= 0) {
									x = facingLeft ? (col << 3) + 8 : col << 3;
									y = (row << 3) - 1;
									GameCanvas.clearKeys();
									setState(29);
									caught = true;
								} else {
									caught = false;
								}
								if (caught) {
									speedX = 0;
									speedY = 0;
									gravity = 0;
								}
							} else {
								speedX = 0;
								speedY = 0;
								gravity = 0;
							}
						}
					} else if (state == 25 || state == 24) {
						setState(19);
						speedX = 0;
						speedY = 0;
						gravity = 0;
					}
				}
				// Holding the direction opposite the facing sets linkId to 1, which tryDrop needs
				// before it will kick off a wall.
				if (canTurn && (facingLeft && GameCanvas.isKeyHeld(8264) || !facingLeft && GameCanvas.isKeyHeld(4114))) {
					linkId = 1;
					GameCanvas.clearKeys();
				}
				// Slopes 10, 11 and 24 to 27 start a slide at once; 12 to 15 start one only when
				// 33024 is pressed. States 37, 8 and 9 never start one. Steep slopes 10 and 11
				// descend at 1280 and the others at 640.
				if (tileFloor != 11 && tileFloor != 10 && tileFloor != 24 && tileFloor != 25 && tileFloor != 26 && tileFloor != 27
						&& (tileFloor < 12 || tileFloor > 15 || !GameCanvas.isKeyPressed(33024)) || state == 37 || state == 8 || state == 9) {
					break;
				}
				// start sliding down a slope
				facingLeft = tileFloor == 26 || tileFloor == 27 || tileFloor == 11 || tileFloor == 14 || tileFloor == 15;
				setState(37);
				grabbed = null;
				speedX = facingLeft ? -1280 : 1280;
				if (tileFloor <= 11) {
					speedY = 1280;
				} else {
					speedY = 640;
				}
				gravity = 0;
				break;
			}
			// Reached only through the collision value 2 check above.
			speedY = 0;
			gravity = 0;
			setState(26);
			playerStats[3] = 0;
			break;
		}
		case 1: {
			bounced = false;
			switch (state) {
			// Bounce pad: a falling player whose feet are less than 10 pixels below the pad top,
			// and who stays within 10 pixels of its sides, is launched at -6144 (24 pixels per
			// step) with half gravity, in state 10.
			case 0:
				if (overlaps(GameCanvas.player.moveBounds, moveBounds) && GameCanvas.player.state != 26) {
					if (GameCanvas.player.state != 9 && GameCanvas.player.state != 25 && GameCanvas.player.state != 24 || GameCanvas.player.speedY <= 0
							|| moveBounds[1] - GameCanvas.player.moveBounds[1] <= GameCanvas.player.moveBounds[3] - GameCanvas.player.moveBounds[1] - 10
							|| GameCanvas.player.moveBounds[0] <= moveBounds[0] - 10
							|| GameCanvas.player.moveBounds[2] >= moveBounds[2] + 10) {
						break;
					}
					bounced = true;
					GameCanvas.player.speedY = -6144;
					GameCanvas.player.gravity = 384;
					GameCanvas.player.speedX = 0;
					GameCanvas.player.setState(10);
					setState(1);
					break;
				}
				bounced = false;
				break;
			case 1:
				if (atFrameEnd()) {
					setState(0);
				}
				break;
			// Timed wall: a touch starts a countdown of range steps. When the final animation
			// ends, its cells are opened and the actor is removed.
			case 2:
				if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					setState(3);
					timer = range;
				}
				break;
			case 3:
				timer--;
				if (timer < 0) {
					setState(4);
				}
				break;
			case 4:
				if (atFrameEnd()) {
					fillWall(moveBounds, true);
					GameCanvas.removeObject(this);
				}
				break;
			// Moving platform: it travels between range and range plus the extent at 2 pixels per
			// step. Example: range 100 and extentX 40 move the left edge right until 140, then
			// back to 100.
			case 5:
			case 6: {
				if (GameCanvas.carryCount == -1) {
					riding = false;
					canCatch = true;
				}
				computeBounds();
				if (extentX != 0 && extentY == 0) {
					if (moveDir == 0) {
						speedX = 512;
					}
					if (moveDir == 1) {
						speedX = -512;
					}
					if (moveDir == 0 && moveBounds[0] >= range + extentX) {
						moveDir = 1;
					}
					if (moveDir == 1 && moveBounds[0] <= range) {
						moveDir = 0;
					}
				}
				if (extentX == 0 && extentY != 0) {
					if (moveDir == 0) {
						speedY = 512;
					}
					if (moveDir == 1) {
						speedY = -512;
					}
					if (moveDir == 0 && moveBounds[1] >= range + extentY) {
						moveDir = 1;
					}
					if (moveDir == 1 && moveBounds[1] <= range) {
						moveDir = 0;
					}
				}
				if (canCatch && GameCanvas.player.state != 8 && GameCanvas.player.state != 9 && (overlaps(GameCanvas.player.moveBounds, moveBounds) || GameCanvas.player.moveBounds[3] == moveBounds[1])) {
					riding = true;
					canCatch = false;
				}
				// Riding ends when the player's feet drop below the top without riding, or when
				// there is no horizontal overlap.
				if (GameCanvas.player.moveBounds[3] > moveBounds[1] && !riding || moveBounds[0] >= GameCanvas.player.moveBounds[2] || GameCanvas.player.moveBounds[0] >= moveBounds[2]) {
					riding = false;
					canCatch = false;
					break;
				}
				if (riding) {
					// carry the player along on top of the platform
					int height = GameCanvas.player.moveBounds[3] - GameCanvas.player.moveBounds[1];
					int oldTop = GameCanvas.player.moveBounds[1];
					GameCanvas.player.moveBounds[3] = moveBounds[1];
					GameCanvas.player.moveBounds[1] = moveBounds[1] - height;
					GameCanvas.player.y += GameCanvas.player.moveBounds[1] - oldTop;
					GameCanvas.player.speedX = speedX;
					GameCanvas.player.speedY = speedY;
					if (GameCanvas.isKeyHeld(4112)) {
						GameCanvas.player.speedX -= 512;
					}
					if (GameCanvas.isKeyHeld(8256)) {
						GameCanvas.player.speedX += 512;
					}
					break;
				}
				canCatch = true;
				break;
			}
			// Pickup: state 7 waits for the player inside a zone padded by the extents, and state
			// 8 homes in. Each step covers a third of the gap: 30 pixels away moves 10. Touching
			// it removes it and adds to scores[0].
			case 7:
				if (moveBounds != null) {
					int[] zone;
					(zone = new int[4])[0] = moveBounds[0] - extentX;
					zone[1] = moveBounds[1] - extentY;
					zone[2] = moveBounds[2] + extentX;
					zone[3] = moveBounds[3] + extentY;
					if (overlaps(GameCanvas.player.moveBounds, zone)) {
						setState(8);
					}
				}
				break;
			case 8:
				if (moveBounds != null) {
					linkId = 1;
					moveBounds[0] = x;
					moveBounds[1] = y;
					moveBounds[2] = x + pickupWidth;
					moveBounds[3] = y + pickupHeight;
					if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
						GameCanvas.removeObject(this);
						GameCanvas.scores[0]++;
					} else {
						int dx = (x - (GameCanvas.player.moveBounds[0] + GameCanvas.player.moveBounds[2]) / 2) / 3;
						int dy = (y - (GameCanvas.player.moveBounds[1] + GameCanvas.player.moveBounds[3]) / 2) / 3;
						x -= dx;
						y -= dy;
					}
				}
				break;
			// Door: pressing up while standing, walking or crouching, undamaged, starts player
			// state 2. Range 0 links to the target door at once. Range 1 opens the panel to 80 and
			// freezes the player's last frame until the panel arrives.
			case 9:
			case 11:
				if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					if (GameCanvas.isKeyHeld(16388) && !damageFlag && GameCanvas.player.health != 1 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 5 || GameCanvas.player.state == 8)
							&& linkId != -1) {
						GameCanvas.player.setState(2);
						GameCanvas.player.x = x;
						if (range == 0) {
							GameActor target;
							if ((target = GameCanvas.findObjectById(linkId)) != null) {
								GameCanvas.player.setMount(target);
							}
						} else {
							GameCanvas.panelTarget = 80;
						}
						GameCanvas.clearKeys();
					}
					if (linkId != -1 && range == 1 && GameCanvas.player.state == 2) {
						if (GameCanvas.player.atFrameEnd()) {
							GameCanvas.player.flags |= 0x40;
						}
						GameActor target;
						if ((target = GameCanvas.findObjectById(linkId)) != null) {
							GameCanvas.player.setMount(target);
						}
					}
				}
				break;
			// This state swallows the up key on contact and resolves host from targetId once.
			case 10:
				if (linkId != -1 && GameCanvas.isKeyPressed(16388) && overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					GameCanvas.clearKeys();
				}
				if (host == null && targetId != -1) {
					host = GameCanvas.findObjectById(targetId);
				}
				break;
			// States 12 and 13 play a transition and settle into 11 or 10; switches and levers set
			// them on linked actors.
			case 12:
				if (atFrameEnd()) {
					setState(11);
				}
				break;
			case 13:
				if (atFrameEnd()) {
					setState(10);
				}
				break;
			// Lever: a standing player with health of at least 2 holding 65568 pulls it and is
			// frozen. Otherwise a shared hint effect is shown 40 pixels above. The pull runs 15,
			// 16, 17, then sets the linked actor to 12, waits range steps in 19, and sets it to 13
			// in 20.
			case 14: {
				computeBounds();
				if (GameCanvas.player.health >= 2 && isGroundState(GameCanvas.player.state) && overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					if (GameCanvas.isKeyHeld(65568)) {
						GameCanvas.player.x = x;
						setState(15);
						GameCanvas.player.gravity = 0;
						GameCanvas.player.speedY = 0;
						GameCanvas.player.pendingSpeedX = 0;
						GameCanvas.player.speedX = 0;
					} else {
						// the hint above the switch, made once and shown while the player stands here
						if (sharedEffect == null) {
							spawnEffect(6, 14, 302, false);
							sharedEffect = spawnedEffect;
						}
						sharedEffect.flags &= ~0x80;
						sharedEffect.y = moveBounds[1] - 40;
						sharedEffect.x = x;
						sharedEffect.facingLeft = false;
					}
				}
				break;
			}
			case 15:
				if (atFrameEnd()) {
					transitionTimer = 8;
					setState(16);
				}
				break;
			case 16:
				transitionTimer = 0;
				if (transitionTimer <= 0) {
					GameCanvas.player.handleGroundInput();
					setState(17);
				}
				break;
			case 17:
				if (atFrameEnd()) {
					GameActor target;
					if (linkId != -1 && (target = GameCanvas.findObjectById(linkId)) != null) {
						target.setState(12);
						target.flags |= 0x10;
					}
					timer = range;
					GameCanvas.clearKeys();
					setState(19);
					flags |= 0x10;
				}
				break;
			case 18:
				if (atFrameEnd()) {
					setState(14);
				}
				break;
			case 19:
				timer--;
				if (timer <= 0) {
					setState(20);
				}
				break;
			case 20:
				if (atFrameEnd()) {
					GameActor target;
					if (linkId != -1 && (target = GameCanvas.findObjectById(linkId)) != null) {
						target.setState(13);
					}
					setState(14);
					timer = 0;
				}
				break;
			case 21: {
				// rope bridge that sags under the player
				moveBounds[2] = moveBounds[0] + extentX;
				if (sagY < GameCanvas.player.moveBounds[3]) {
					sagY = moveBounds[1];
				}
				int playerMid = (GameCanvas.player.moveBounds[0] + GameCanvas.player.moveBounds[2]) / 2;
				int bridgeMid = moveBounds[0] + extentX / 2;
				moveBounds[1] = sagY;
				if (overBridge && GameCanvas.player.state != 8 && overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					onBridge = true;
				}
				if (GameCanvas.player.moveBounds[3] > sagY && !onBridge || moveBounds[0] >= GameCanvas.player.moveBounds[2] || GameCanvas.player.moveBounds[0] >= moveBounds[2]) {
					onBridge = false;
					overBridge = false;
				} else {
					if (onBridge) {
						// Sag grows one pixel for every 8 pixels from the nearer end, and the
						// player's box is moved onto it.
						moveBounds[1] = sagY = moveBounds[3] + (playerMid > bridgeMid ? moveBounds[2] - playerMid : playerMid - moveBounds[0]) / 8;
						moveBounds[3] = moveBounds[1] + 2;
						int height = GameCanvas.player.moveBounds[3] - GameCanvas.player.moveBounds[1];
						int oldTop = GameCanvas.player.moveBounds[1];
						GameCanvas.player.moveBounds[3] = sagY;
						GameCanvas.player.moveBounds[1] = sagY - height;
						GameCanvas.player.y += GameCanvas.player.moveBounds[1] - oldTop;
					}
					overBridge = true;
				}
				if (onBridge) {
					bridgeY = sagY;
				}
				// Draws the rope as two lines meeting below the player's middle and outlines the
				// player's box, directly from step.
				graphics.setColor(16711680);
				graphics.drawLine(moveBounds[0] - GameCanvas.cameraX, moveBounds[1] - GameCanvas.cameraY, playerMid - GameCanvas.cameraX, moveBounds[1] - GameCanvas.cameraY);
				graphics.drawLine(playerMid - GameCanvas.cameraX, moveBounds[1] - GameCanvas.cameraY, moveBounds[2] - GameCanvas.cameraX, moveBounds[1] - GameCanvas.cameraY);
				graphics.drawLine(GameCanvas.player.moveBounds[0] - GameCanvas.cameraX, GameCanvas.player.moveBounds[1] - GameCanvas.cameraY, GameCanvas.player.moveBounds[2] - GameCanvas.cameraX, GameCanvas.player.moveBounds[1] - GameCanvas.cameraY);
				graphics.drawLine(GameCanvas.player.moveBounds[0] - GameCanvas.cameraX, GameCanvas.player.moveBounds[3] - GameCanvas.cameraY, GameCanvas.player.moveBounds[2] - GameCanvas.cameraX, GameCanvas.player.moveBounds[3] - GameCanvas.cameraY);
				graphics.drawLine(GameCanvas.player.moveBounds[0] - GameCanvas.cameraX, GameCanvas.player.moveBounds[1] - GameCanvas.cameraY, GameCanvas.player.moveBounds[0] - GameCanvas.cameraX, GameCanvas.player.moveBounds[3] - GameCanvas.cameraY);
				graphics.drawLine(GameCanvas.player.moveBounds[2] - GameCanvas.cameraX, GameCanvas.player.moveBounds[1] - GameCanvas.cameraY, GameCanvas.player.moveBounds[2] - GameCanvas.cameraX, GameCanvas.player.moveBounds[3] - GameCanvas.cameraY);
				break;
			}
			// Spawner: while it has no live child it creates a kind 1 actor in the next state,
			// linked both ways, falling at 256 times extentY. Example: extentY 4 gives 1024, 4
			// pixels per step.
			case 23:
			case 26:
				if (host == null) {
					spawnEffect(1, state + 1, 302, false);
					host = spawnedEffect;
					spawnedEffect.host = this;
					host.speedY = 2048 * extentY / 8;
				}
				break;
			// The falling child stops on solid ground or on hitting the player (event 4), then
			// goes to its removal state.
			case 24:
			case 27: {
				speedX = 0;
				isNearPlayer();
				if (onSolidGround()) {
					speedY = 0;
					setState(state + 1);
					stateTimer = 0;
					break;
				}
				if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
					speedY = 0;
					setState(state + 1);
					stateTimer = 0;
				}
				break;
			}
			// Removal unlinks the child from its spawner, so the spawner creates a new one on its
			// next step.
			case 25:
			case 28:
				if (!isNearPlayer()) {
					host.host = null;
					host = null;
					GameCanvas.removeObject(this);
					break;
				}
				if (atFrameEnd()) {
					host.host = null;
					host = null;
					GameCanvas.removeObject(this);
				}
				break;
			// Links once to actor linkId and points it back; without a target it switches to state
			// 30.
			case 29:
				if (linkId > 0) {
					if (host == null) {
						setMount(GameCanvas.findObjectById(linkId));
					}
					if (host == null) {
						setState(30);
					} else {
						host.host = this;
					}
					linkId = -1;
				}
				if (host == null) {
					setState(30);
				}
				break;
			// One-way gate: once the player is fully outside the box, range picks the axis and
			// direction that decides whether its cells become solid or open. Range 0 closes with
			// the player to the right and opens with the player to the left.
			case 31:
				moveBounds[2] = moveBounds[0] + extentX;
				moveBounds[3] = moveBounds[1] + extentY;
				if (!overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					switch (range) {
					case 0:
						if (GameCanvas.player.moveBounds[0] > moveBounds[2]) {
							fillWall(moveBounds, false);
							break;
						}
						if (GameCanvas.player.moveBounds[2] < moveBounds[0]) {
							fillWall(moveBounds, true);
						}
						break;
					case 1:
						if (GameCanvas.player.moveBounds[2] < moveBounds[0]) {
							fillWall(moveBounds, false);
							break;
						}
						if (GameCanvas.player.moveBounds[0] > moveBounds[2]) {
							fillWall(moveBounds, true);
						}
						break;
					case 2:
						if (GameCanvas.player.moveBounds[1] > moveBounds[3]) {
							fillWall(moveBounds, false);
							break;
						}
						if (GameCanvas.player.moveBounds[3] < moveBounds[1]) {
							fillWall(moveBounds, true);
						}
						break;
					case 3:
						if (GameCanvas.player.moveBounds[3] < moveBounds[1]) {
							fillWall(moveBounds, false);
							break;
						}
						if (GameCanvas.player.moveBounds[1] > moveBounds[3]) {
							fillWall(moveBounds, true);
						}
						break;
					case 4:
						if (GameCanvas.player.moveBounds[2] < moveBounds[0]) {
							fillWall(moveBounds, false);
						} else if (GameCanvas.player.moveBounds[0] > moveBounds[2]) {
							fillWall(moveBounds, true);
						}
						if (GameCanvas.player.moveBounds[1] > moveBounds[3]) {
							fillWall(moveBounds, false);
							break;
						}
						if (GameCanvas.player.moveBounds[3] < moveBounds[1]) {
							fillWall(moveBounds, true);
						}
						break;
					default:
						break;
					}
				}
				break;
			// Charge station: frame 0 shows when charging is possible. During the boss fight,
			// pressing 65568 on solid ground inside it puts the player in charge state 51.
			case 32:
				chargeMax = range;
				if (chargeTarget != chargeMax) {
					frame = 1;
				} else {
					frame = 0;
				}
				if (bossFight && chargeTarget == chargeMax && overlaps(GameCanvas.player.moveBounds, moveBounds) && chargeLevel < range && GameCanvas.player.state != 51
						&& GameCanvas.isKeyPressed(65568) && GameCanvas.player.state != 4 && GameCanvas.player.onSolidGround()) {
					GameCanvas.player.speedX = 0;
					GameCanvas.player.pendingSpeedX = 0;
					GameCanvas.player.speedY = 0;
					GameCanvas.player.gravity = 0;
					GameCanvas.player.setState(51);
					GameCanvas.clearKeys();
				}
				break;
			default:
				break;
			}
			break;
		}
		// Melee enemy: sight extends 50 pixels past rangeBounds on each side, and reach 10.
		case 2: {
			if (sightBounds == null) {
				sightBounds = new int[4];
			} else {
				sightBounds[0] = rangeBounds[0] - 50;
				sightBounds[1] = rangeBounds[1];
				sightBounds[2] = rangeBounds[2] + 50;
				sightBounds[3] = rangeBounds[3];
			}
			if (reachBounds == null) {
				reachBounds = new int[4];
			} else {
				reachBounds[0] = rangeBounds[0] - 10;
				reachBounds[1] = rangeBounds[1];
				reachBounds[2] = rangeBounds[2] + 10;
				reachBounds[3] = rangeBounds[3];
			}
			if (!onSolidGround()) {
				setState(7);
			}
			moveAndCollide(true);
			if (energy <= 0) {
				setState(2);
				speedX = 0;
			}
			// Each step the player's hit box overlaps costs 50 energy. At 0 it dies in state 2,
			// and otherwise it recoils in state 1.
			if (checkPlayerHit()) {
				int knockback;
				if (energy <= 0) {
					setState(2);
					knockback = 0;
				} else {
					setState(1);
					facingLeft = (GameCanvas.player.moveBounds[0] + GameCanvas.player.moveBounds[2]) / 2 < (moveBounds[0] + moveBounds[2]) / 2;
					knockback = facingLeft ? -512 : 512;
				}
				speedX = knockback;
				speedY = 0;
				gravity = 0;
			}
			switch (state) {
			case 0:
				if (overlaps(GameCanvas.player.moveBounds, sightBounds)) {
					facingLeft = (GameCanvas.player.moveBounds[0] + GameCanvas.player.moveBounds[2]) / 2 < (moveBounds[0] + moveBounds[2]) / 2;
					speedX = facingLeft ? -512 : 512;
					setState(4);
					overlaps(GameCanvas.player.moveBounds, reachBounds);
					break;
				}
				speedX = 0;
				break;
			case 1:
				gravity = 768;
				if (onSolidGround()) {
					if (atFrameEnd()) {
						setState(0);
					}
					// On ground this undoes the step's horizontal move, so recoil holds in place.
					x -= speedX >> 8;
					speedY = 0;
					gravity = 0;
				}
				break;
			case 2:
				gravity = 768;
				if (onSolidGround()) {
					speedX = 0;
					speedY = 0;
					gravity = 0;
				}
				if (atFrameEnd()) {
					GameCanvas.removeObject(this);
					GameCanvas.incScore(2);
					if (GameCanvas.player.host == this) {
						GameCanvas.player.host = null;
					}
				}
				break;
			// Chasing at 4 pixels per step. Touching moveBounds grabs the player (state 49 on the
			// player, 6 here) and shows the effect for a random escape key.
			case 4:
				if (overlaps(GameCanvas.player.moveBounds, sightBounds)) {
					facingLeft = (GameCanvas.player.moveBounds[0] + GameCanvas.player.moveBounds[2]) / 2 < (moveBounds[0] + moveBounds[2]) / 2;
					speedX = facingLeft ? -1024 : 1024;
					if (overlaps(GameCanvas.player.moveBounds, reachBounds)) {
						if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
							// grab the player; a random key must be pressed to break free
							speedX = 0;
							speedY = 0;
							setState(6);
							GameCanvas.player.facingLeft = !facingLeft;
							GameCanvas.player.setState(49);
							GameCanvas.player.gravity = 0;
							GameCanvas.player.speedY = 0;
							GameCanvas.player.speedX = 0;
							GameCanvas.player.host = this;
							escapeKey = GameCanvas.tickCount % 5;
							spawnEffect(6, 15 + escapeKey, 302, false);
							host = spawnedEffect;
							break;
						}
						speedX = facingLeft ? -1024 : 1024;
					}
					break;
				}
				setState(0);
				speedX = 0;
				break;
			case 5:
				if (atFrameEnd()) {
					speedY = -4096;
					gravity = 768;
					speedX = facingLeft ? -1280 : 1280;
				}
				break;
			case 6: {
				if (atFrameEnd()) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
					setState(0);
					gravity = 768;
					speedX = facingLeft ? 1280 : -1280;
					GameCanvas.player.host = null;
					if (playerStats[3] != 0) {
						setState(7);
						GameCanvas.player.setState(4);
					}
					GameCanvas.removeObject(host);
					break;
				}
				// escapeKey 0 to 4 maps to keyBit 0, 2, 3, 4, 6, tested as 1 << (keyBit + 2).
				// Example: escapeKey 4 gives 1 << 8 = 256. The right key frees the player; any
				// other key or the end of the animation hurts it.
				int keyBit = 0;
				if (escapeKey > 0) {
					keyBit = escapeKey + 1;
				}
				if (escapeKey > 3) {
					keyBit = escapeKey + 2;
				}
				if (GameCanvas.isKeyPressed(1 << keyBit + 2)) {
					gravity = 768;
					speedX = facingLeft ? 1280 : -1280;
					GameCanvas.player.host = null;
					setState(7);
					GameCanvas.player.setState(50);
					GameCanvas.removeObject(host);
					break;
				}
				if (GameCanvas.anyKeyPressed()) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
					setState(0);
					gravity = 768;
					speedX = facingLeft ? 1280 : -1280;
					GameCanvas.player.host = null;
					setState(7);
					GameCanvas.player.setState(4);
					GameCanvas.removeObject(host);
				}
				break;
			}
			case 7:
				gravity = 768;
				if (onSolidGround()) {
					speedX = 0;
					speedY = 0;
					gravity = 0;
					setState(8);
				}
				break;
			case 8:
				if (atFrameEnd()) {
					setState(0);
				}
				break;
			default:
				break;
			}
			if (state != 2) {
				nudgePlayer();
			}
			break;
		}
		// Ranged enemy: sight extends extentY pixels on the facing side and 10 behind, and reach
		// is rangeBounds narrowed by 5 on each side.
		case 3: {
			if (sightBounds == null) {
				sightBounds = new int[4];
			} else {
				sightBounds[0] = rangeBounds[0] - 10;
				sightBounds[1] = rangeBounds[1];
				sightBounds[2] = rangeBounds[2] + extentY;
				sightBounds[3] = rangeBounds[3];
				if (facingLeft) {
					sightBounds[0] = rangeBounds[0] - extentY;
					sightBounds[2] = rangeBounds[2] + 10;
				}
			}
			if (reachBounds == null) {
				reachBounds = new int[4];
			} else {
				reachBounds[0] = rangeBounds[0] + 5;
				reachBounds[1] = rangeBounds[1];
				reachBounds[2] = rangeBounds[2] - 5;
				reachBounds[3] = rangeBounds[3];
			}
			if (state != 2 && state != 10) {
				moveAndCollide(true);
			}
			// States 5, 2, 8, 9 and 10 cannot be hit. Every other state except 0 turns toward the
			// player.
			if (state != 5 && state != 2 && state != 8 && state != 9 && state != 10) {
				if (state != 0) {
					facingLeft = (GameCanvas.player.moveBounds[0] + GameCanvas.player.moveBounds[2]) / 2 < (moveBounds[0] + moveBounds[2]) / 2;
				}
				if (checkPlayerHit()) {
					if (energy <= 0) {
						setState(5);
					} else {
						setState(4);
					}
					speedX = 0;
					speedY = 0;
					gravity = 0;
				}
			}
			switch (state) {
			case 0:
				if (overlaps(GameCanvas.player.moveBounds, sightBounds)) {
					if (extentX > 0) {
						setState(7);
					} else {
						setState(6);
					}
					if (overlaps(GameCanvas.player.moveBounds, reachBounds)) {
						setState(3);
						speedX = 0;
						speedY = 0;
					}
					break;
				}
				speedX = 0;
				break;
			case 1:
				if (!overlaps(GameCanvas.player.moveBounds, sightBounds)) {
					setState(0);
					break;
				}
				if (overlaps(GameCanvas.player.moveBounds, reachBounds)) {
					setState(3);
					break;
				}
				if (frame == 3) {
					GameCanvas.playSound(-1);
					spawnEffect(3, 2, 302, false);
				}
				break;
			// States 2 and 10 are its projectiles. They fly at 4 pixels per step, hurt the player
			// once and vanish on contact or when no longer near.
			case 2:
			case 10:
				if (speedX == 0) {
					speedX = facingLeft ? -1024 : 1024;
				}
				if (overlaps(moveBounds, GameCanvas.player.moveBounds)) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
					GameCanvas.removeObject(this);
				}
				if (!isNearPlayer()) {
					GameCanvas.removeObject(this);
				}
				break;
			case 3:
				if (overlaps(hitBounds, GameCanvas.player.moveBounds)) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
				}
				if (atFrameEnd()) {
					setState(0);
				}
				break;
			case 4:
				if (atFrameEnd()) {
					setState(0);
				}
				break;
			case 5:
				if (atFrameEnd()) {
					GameCanvas.removeObject(this);
					GameCanvas.incScore(2);
				}
				break;
			case 6:
				if (atFrameEnd()) {
					if (overlaps(GameCanvas.player.moveBounds, reachBounds)) {
						setState(3);
						break;
					}
					setState(1);
				}
				break;
			// Advances at 2 pixels per step while extentX stays above 0, taking 2 off extentX each
			// step, then attacks or fires.
			case 7:
				speedX = facingLeft ? -512 : 512;
				if (extentX > 0) {
					extentX -= 2;
					break;
				}
				speedX = 0;
				speedY = 0;
				if (overlaps(GameCanvas.player.moveBounds, reachBounds)) {
					setState(3);
					break;
				}
				setState(1);
				break;
			// States 8 and 9 shoot from a fixed spot while the player is in sight, spawning state
			// 10 projectiles on frame 3.
			case 8:
				if (overlaps(GameCanvas.player.moveBounds, sightBounds)) {
					setState(9);
				}
				break;
			case 9:
				if (!overlaps(GameCanvas.player.moveBounds, sightBounds)) {
					setState(8);
					break;
				}
				if (frame == 3) {
					spawnEffect(3, 10, 302, false);
				}
				break;
			default:
				break;
			}
			if (state != 2 && state != 10 && moveBounds != null) {
				nudgePlayer();
			}
			break;
		}
		case 4: {
			switch (state) {
			case 0:
				grabbed = null;
				break;
			case 1:
				if (atFrameEnd()) {
					GameCanvas.removeObject(this);
				}
				break;
			case 3: {
				// ladder
				computeBounds();
				// Mounting needs no current host and no cooldown. A jumping or falling player
				// inside the box grabs on, as does one holding up while on the ground. A player
				// standing less than 8 pixels above the top and holding 33024 climbs on from the
				// top.
				if (GameCanvas.player.host == null && ladderCooldown <= 0) {
					if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
						if (!isAirborneState(GameCanvas.player.state) && (!GameCanvas.isKeyHeld(16388) || !isGroundState(GameCanvas.player.state))) {
							break;
						}
						GameCanvas.player.setMount(this);
						GameCanvas.player.setState(19);
						GameCanvas.player.x = x;
						GameCanvas.player.speedX = 0;
						GameCanvas.player.speedY = 0;
						if (moveBounds[1] > GameCanvas.player.moveBounds[1]) {
							GameCanvas.player.y = moveBounds[1] + GameCanvas.player.moveBounds[3] - GameCanvas.player.moveBounds[1];
						}
						break;
					}
					if (x > GameCanvas.player.moveBounds[0] && x < GameCanvas.player.moveBounds[2] && moveBounds[1] - GameCanvas.player.moveBounds[3] > 0
							&& moveBounds[1] - GameCanvas.player.moveBounds[3] < 8 && GameCanvas.isKeyHeld(33024)) {
						GameCanvas.player.setMount(this);
						GameCanvas.player.setState(19);
						GameCanvas.player.computeBounds();
						GameCanvas.player.x = x;
						GameCanvas.player.y = moveBounds[1] + GameCanvas.player.moveBounds[3] - GameCanvas.player.moveBounds[1];
					}
					break;
				}
				if (GameCanvas.player.host == this) {
					if (GameCanvas.player.state != 26 && overlaps(GameCanvas.player.moveBounds, moveBounds)) {
						if (GameCanvas.isKeyHeld(16388)) {
							GameCanvas.player.speedX = 0;
							// At the top (solid at the head, open above), the player leaves the
							// ladder in state 23 aligned to the tile edge. At the bottom on ground
							// it leaves in state 0.
							if (tileAtHead >= 10 && GameCanvas.getCollision(GameCanvas.player.x / 8, GameCanvas.player.moveBounds[1] / 8 - 1) < 10) {
								GameCanvas.player.setMount(null);
								GameCanvas.player.setStateWithFlags(23, 257);
								GameCanvas.clearKeys();
							} else {
								GameCanvas.player.setState(15);
								GameCanvas.player.speedY = -1024;
								if (moveBounds[1] > GameCanvas.player.moveBounds[1]) {
									GameCanvas.player.y = moveBounds[1] + GameCanvas.player.moveBounds[3] - GameCanvas.player.moveBounds[1];
									GameCanvas.player.speedY = 0;
								}
							}
						} else if (GameCanvas.isKeyHeld(33024)) {
							GameCanvas.player.speedX = 0;
							if (onGround) {
								GameCanvas.player.setMount(null);
								GameCanvas.player.setStateWithFlags(0, 8201);
								GameCanvas.clearKeys();
							} else {
								GameCanvas.player.setState(16);
								GameCanvas.player.speedY = 1024;
							}
						} else if (GameCanvas.isKeyHeld(10) && tileAtHead < 10) {
							GameCanvas.player.facingLeft = GameCanvas.isKeyHeld(2);
							GameCanvas.player.setState(9);
						} else if (!isAirborneState(GameCanvas.player.state)) {
							GameCanvas.player.setState(19);
							GameCanvas.player.speedY = 0;
							GameCanvas.player.x = x;
						}
					} else {
						GameCanvas.player.setMount(null);
					}
				}
				break;
			}
			// Breakable: a player hit turns it into 6. When that ends, the linked actor is
			// revealed (0x80 and 0x20 cleared) and turned toward the player, and this actor is
			// removed.
			case 5:
				if (overlaps(GameCanvas.player.hitBounds, moveBounds)) {
					GameCanvas.player.hitFlash = 0;
					if (GameCanvas.player.hitFlash >= 0) {
						GameCanvas.player.hitFlash = 2;
					}
					setState(6);
				}
				break;
			case 6:
				if (atFrameEnd()) {
					if (linkId != -1) {
						GameActor target;
						if ((target = GameCanvas.findObjectById(linkId)) != null) {
							target.flags &= ~0x80;
							target.flags &= ~0x20;
							target.facingLeft = target.x < GameCanvas.player.x;
						}
						linkId = -1;
					}
					GameCanvas.removeObject(this);
				}
				break;
			// Carries the ladder player along at its speed until its animation ends, then becomes
			// ladder state 3.
			case 7:
				if (atFrameEnd()) {
					speedX = 0;
					setState(3);
					GameCanvas.player.setState(19);
				}
				GameCanvas.player.speedY = 0;
				GameCanvas.player.speedX = speedX;
				GameCanvas.player.x = x;
				break;
			case 9:
			case 10: {
				// pressure switch held down by the player or a pushed block
				boolean pressed = false;
				if (overlaps(moveBounds, GameCanvas.player.moveBounds)) {
					pressed = true;
				}
				// A kind 4 block in state 0 or 8 also presses it, and such a block gets flag 0x10.
				if (!pressed) {
					for (int n = 0; n < GameCanvas.objectCount; n++) {
						if (GameCanvas.objects[n] != null && GameCanvas.objects[n].kind == 4 && (GameCanvas.objects[n].state == 0 || GameCanvas.objects[n].state == 8)
								&& overlaps(moveBounds, GameCanvas.objects[n].moveBounds)) {
							GameCanvas.objects[n].flags |= 0x10;
							pressed = true;
							break;
						}
					}
				}
				if (state == 9) {
					if (pressed) {
						setState(10);
					}
					break;
				}
				// Bit 0x40 latches the press so the target gets state 12 once. Release resets it
				// through setState and sends 13.
				if (atFrameEnd() && (flags & 0x40) == 0) {
					flags |= 0x40;
					GameActor target;
					if (linkId != -1 && (target = GameCanvas.findObjectById(linkId)) != null) {
						target.setState(12);
					}
				}
				if (!pressed) {
					setState(9);
					GameActor target;
					if (linkId != -1 && (target = GameCanvas.findObjectById(linkId)) != null) {
						target.setState(13);
					}
				}
				break;
			}
			// Trap: an airborne player inside the box is centred on it and caught in state 47.
			case 12:
				if (isAirborneState(GameCanvas.player.state) && overlaps(GameCanvas.player.moveBounds, moveBounds) && (state != 7 || frame > 4)) {
					GameCanvas.player.x = moveBounds[0] + moveBounds[2] >> 1;
					GameCanvas.player.y = moveBounds[1] + moveBounds[3] >> 1;
					GameCanvas.player.speedY = 0;
					GameCanvas.player.speedX = 0;
					GameCanvas.player.setState(47);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 5: {
			// Forced true so kind 5 boxes are rebuilt on each step.
			boundsDirty = true;
			switch (state) {
			// Health pickup: +2 health capped at the difficulty's maximum.
			case 0:
				if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
					GameCanvas.player.gravity = 0;
					GameCanvas.player.speedY = 0;
					GameCanvas.player.speedX = 0;
					playerStats[3] += 2;
					if (playerStats[3] > PlayerConstants.MAX_HEALTH[GameCanvas.difficulty]) {
						playerStats[3] = PlayerConstants.MAX_HEALTH[GameCanvas.difficulty];
					}
					setState(4);
					GameCanvas.playSound(-1);
				}
				break;
			// Hazard: touching it hurts, and the player's hit box sends it through 2 and 3. At the
			// end of 3, flag 0x10 is cleared so it is drawn at any distance.
			case 1:
				if (overlaps(GameCanvas.player.moveBounds, hitBounds)) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
					break;
				}
				if (overlaps(GameCanvas.player.hitBounds, moveBounds)) {
					setState(2);
				}
				facingLeft = x < GameCanvas.player.x;
				break;
			case 2:
				if (atFrameEnd()) {
					setState(3);
				}
				break;
			case 3:
				if (atFrameEnd()) {
					flags &= ~0x10;
				}
				break;
			case 4:
				if (atFrameEnd()) {
					GameCanvas.removeObject(this);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 6: {
			switch (state) {
			// Message trigger: shows message linkId for auxValue, or -1 when auxValue is not
			// positive, and removes itself.
			case 13:
				if (overlaps(moveBounds, GameCanvas.player.moveBounds)) {
					GameCanvas.messageIndex = linkId;
					if (auxValue <= 0) {
						GameCanvas.messageRemaining = -1;
					} else {
						GameCanvas.messageRemaining = auxValue;
					}
					GameCanvas.messageTimer = 1;
					GameCanvas.removeObject(this);
				}
				break;
			// Other states mark linkId 1 once the player enters and remove the actor once the
			// player leaves.
			default:
				if (moveBounds != null) {
					if (overlaps(GameCanvas.player.moveBounds, moveBounds)) {
						linkId = 1;
					}
					if (linkId == 1 && !overlaps(GameCanvas.player.moveBounds, moveBounds)) {
						GameCanvas.removeObject(this);
					}
				}
				break;
			}
			break;
		}
		case 7: {
			switch (state) {
			case 4:
				if (overlaps(GameCanvas.player.moveBounds, moveBounds) && GameCanvas.player.state != 26) {
					GameCanvas.setScreen(15);
				}
				break;
			case 10:
				GameCanvas.setScreen(12);
				break;
			default:
				break;
			}
			break;
		}
		case 8: {
			// checkpoint: store the player's position and progress
			if (overlaps(this.moveBounds, GameCanvas.player.moveBounds)) {
				// Writes spawnId, position, facing and three scores at fixed saveData offsets,
				// then saves progress. host.host is cleared, so a checkpoint needs a host by this
				// point.
				GameCanvas.writeShort(GameCanvas.saveData, 14, (short) spawnId);
				GameCanvas.writeShort(GameCanvas.saveData, 16, (short) x);
				GameCanvas.writeShort(GameCanvas.saveData, 18, (short) y);
				GameCanvas.writeShort(GameCanvas.saveData, 20, (short) (GameCanvas.player.facingLeft ? 1 : 0));
				GameCanvas.writeShort(GameCanvas.saveData, 26, (short) GameCanvas.scores[0]);
				GameCanvas.writeShort(GameCanvas.saveData, 28, (short) GameCanvas.scores[2]);
				GameCanvas.writeShort(GameCanvas.saveData, 30, (short) (GameCanvas.scores[3] / 1000));
				GameCanvas.saveProgress(true);
				host.host = null;
				GameCanvas.removeObject(this);
				for (int n = 0; n < GameCanvas.objectCount; n++) {
					if (GameCanvas.objects[n] != null && GameCanvas.objects[n].recordIndex != -1) {
						GameCanvas.saveObjectState(GameCanvas.objects[n], GameCanvas.objects[n].recordIndex);
					}
				}
				// Then each object with a recordIndex is saved, and free index slots mark their
				// state entry (stride 14) with -1.
				for (int n = 0; n < GameCanvas.maxObjects; n++) {
					if (GameCanvas.objectIndexState[n] == -1) {
						GameCanvas.objectState[n * 14] = -1;
					}
				}
			}
			break;
		}
		// Boss: sight is raised 30 pixels and extends extentY to the right, and reach extends 10
		// to the right.
		case 9: {
			computeBounds();
			if (sightBounds == null) {
				sightBounds = new int[4];
			} else {
				sightBounds[0] = rangeBounds[0];
				sightBounds[1] = rangeBounds[1] - 30;
				sightBounds[2] = rangeBounds[2] + extentY;
				sightBounds[3] = rangeBounds[3];
			}
			if (reachBounds == null) {
				reachBounds = new int[4];
			} else {
				reachBounds[0] = rangeBounds[0];
				reachBounds[1] = rangeBounds[1] - 30;
				reachBounds[2] = rangeBounds[2] + 10;
				reachBounds[3] = rangeBounds[3];
			}
			moveAndCollide(true);
			switch (state) {
			case 0:
				shotCount = 0;
				if (overlaps(GameCanvas.player.moveBounds, sightBounds) && bossFight) {
					GameCanvas.playSound(-1);
					if (moveBounds[0] <= range + extentX && moveDir == 0) {
						setState(1);
					} else {
						setState(9);
					}
					if (overlaps(GameCanvas.player.moveBounds, reachBounds)) {
						setState(5);
						speedX = 0;
						speedY = 0;
					}
					break;
				}
				speedX = 0;
				break;
			// Its own falling drop hitting it costs 50 energy. The drop is sent to removal, and
			// the boss goes to 4 or, at 0, to death state 11.
			case 1:
				if (host != null && overlaps(moveBounds, host.moveBounds)) {
					GameCanvas.flickerEnabled = false;
					speedY = 0;
					speedX = 0;
					energy -= 50;
					if (energy <= 0) {
						energy = 0;
						setState(11);
					} else {
						setState(4);
					}
					speedY = 0;
					host.speedX = 0;
					host.setState(25);
					break;
				}
				if (moveDir == 0) {
					setState(9);
					speedY = 0;
					speedX = 0;
				}
				// Back near its start it spends chargeTarget and chargeLevel, and returns to
				// shooting when chargeLevel reaches 0.
				if (moveDir == 1 && moveBounds[0] <= range + extentX + 10) {
					if (chargeTarget-- > 0) {
						chargeLevel--;
					}
					if (chargeLevel == 0) {
						setState(9);
						chargeTarget = chargeMax;
					}
					if (chargeLevel < 0) {
						chargeLevel = 0;
					}
					speedY = 0;
					speedX = 0;
				}
				break;
			case 2:
				speedX = 1280;
				if (atFrameEnd()) {
					setState(3);
				}
				if (facingBlocked()) {
					setState(1);
				}
				break;
			// Drops a falling kind 1 actor (state 24) from above the player's edge at x + 10 and
			// links it as host, for the state 1 check.
			case 3: {
				GameCanvas.flickerEnabled = true;
				spawnEffect(1, 24, 302, true);
				spawnedEffect.x = x + 10;
				spawnedEffect.speedX = 0;
				spawnedEffect.speedY = 2048;
				spawnedEffect.host = this;
				host = spawnedEffect;
				setState(1);
				moveDir = 1;
				break;
			}
			case 4:
				if (atFrameEnd()) {
					setState(1);
				}
				break;
			case 5:
				if (overlaps(hitBounds, GameCanvas.player.moveBounds) && playerStats[3] > 0) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
				}
				if (atFrameEnd()) {
					setState(1);
					if (moveDir == 1) {
						moveDir = 0;
					}
				}
				break;
			// States 7 and 13 are projectiles; on ground, a wall or the player they burst in 8 or
			// 14, and removal frees spawnReady.
			case 7:
				if (onSolidGround() || facingBlocked()) {
					setState(8);
				}
				if (overlaps(moveBounds, GameCanvas.player.moveBounds)) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
					setState(8);
				}
				break;
			case 8:
			case 14:
				if (frame == 1) {
					GameCanvas.playSound(-1);
				}
				if (overlaps(moveBounds, GameCanvas.player.moveBounds)) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
				}
				if (atFrameEnd()) {
					GameCanvas.removeObject(this);
					spawnReady = true;
				}
				break;
			case 9:
			case 10:
				if (!bossFight) {
					state = 0;
				}
				if (overlaps(GameCanvas.player.moveBounds, reachBounds)) {
					setState(5);
					speedY = 0;
					speedX = 0;
					break;
				}
				if (frame == 3 && spawnReady || energy <= 50 && frame == 6) {
					GameCanvas.playSound(-1);
					if (energy > 50) {
						// Above 50 energy: shotCount before the shot picks the type. Counts 0 to 3
						// drop falling shots (7), and count 4 moves to state 10. Counts 4 to 8
						// fire aimed shots (13), and after count 9 it resets to 0 in state 9.
						if (shotCount++ >= 4) {
							spawnEffect(9, 13, 302, true);
							spawnedEffect.x = x + 30;
							spawnedEffect.y = GameCanvas.player.y - 34;
							spawnedEffect.speedX = 853;
							spawnedEffect.speedY = 0;
						} else {
							spawnEffect(9, 7, 302, true);
							spawnedEffect.speedY = 853;
						}
						spawnReady = false;
						if (shotCount <= 8) {
							if (shotCount >= 4) {
								setState(10);
							}
						} else {
							shotCount = 0;
							setState(9);
						}
					} else {
						// low on energy: follow the fixed attack pattern
						if (patternTick++ == patternDelay) {
							if (attackPattern[patternIndex++] == 0) {
								spawnEffect(9, 13, 302, true);
								spawnedEffect.x = x + 30;
								spawnedEffect.y = GameCanvas.player.y - 34;
								spawnedEffect.speedX = 853;
								spawnedEffect.speedY = 0;
							} else {
								spawnEffect(9, 7, 302, true);
								spawnedEffect.speedY = 853;
							}
						}
						if (patternIndex >= attackPattern.length) {
							patternIndex = 0;
						}
						if (patternTick > patternDelay) {
							patternTick = 0;
						}
						if (attackPattern[patternIndex] == 0) {
							setState(10);
						} else {
							setState(9);
						}
					}
				}
				// A full charge makes the boss drop its object in state 3.
				if (chargeLevel == chargeMax) {
					setState(3);
				}
				break;
			// At the end of death it scores and ends the boss fight, resetting charge and the boss
			// camera.
			case 11:
				if (atFrameEnd()) {
					setState(12);
					GameCanvas.incScore(2);
					bossFight = false;
					chargeLevel = 0;
					bossCamera = false;
				}
				break;
			case 13:
				if (onSolidGround() || facingBlocked()) {
					setState(14);
				}
				if (overlaps(moveBounds, GameCanvas.player.moveBounds)) {
					GameCanvas.player.handleEvent(4, 0, 0, this);
					setState(14);
				}
				break;
			default:
				break;
			}
			if (state != 7 && state != 8 && state != 14 && state != 12) {
				nudgePlayer();
			}
			break;
		}
		case 38: {
			// camera and trigger zones
			if (linkId >= 10 && distance >= 2) {
				break;
			}
			if (linkId == 10) {
				GameCanvas.clampMinX = 0;
			}
			if (linkId == 11) {
				GameCanvas.clampMaxX = 0;
			}
			if (linkId == 12) {
				GameCanvas.clampMinY = 0;
			}
			if (linkId == 13) {
				GameCanvas.clampMaxY = 0;
			}
			if (overlaps(moveBounds, GameCanvas.viewBounds)) {
				GameActor player = GameCanvas.player;
				switch (linkId) {
				case 0:
				case 2: {
					if (overlaps(player.moveBounds, moveBounds)) {
						GameCanvas.setCameraAnchor(this);
					} else if (GameCanvas.cameraAnchor != null && !overlaps(player.moveBounds, GameCanvas.cameraAnchor.moveBounds)) {
						GameCanvas.clearCameraAnchor();
					}
					GameActor target;
					// The anchor is dropped and the zone removed when the anchor's target actor no
					// longer exists.
					if (overlaps(player.moveBounds, moveBounds) && GameCanvas.cameraAnchor != null && GameCanvas.findObjectById(GameCanvas.cameraAnchor.targetId) == null
							&& ((target = GameCanvas.findObjectById(GameCanvas.cameraAnchor.targetId)) == null || target.kind == 2 || target.kind == 3 || target.kind == 9)) {
						GameCanvas.clearCameraAnchor();
						GameCanvas.removeObject(this);
					}
					break;
				}
				// Shifts the focus by the hitBounds size relative to x and y, once, then removes
				// the zone.
				case 3:
					if (overlaps(player.moveBounds, moveBounds)) {
						if (hitBounds[2] - x != 0) {
							GameCanvas.focusX = GameCanvas.cameraTarget.x - (hitBounds[2] - x);
						}
						if (hitBounds[3] - y != 0) {
							GameCanvas.focusY = GameCanvas.cameraTarget.y - (hitBounds[3] - y);
						}
						GameCanvas.removeObject(this);
					}
					break;
				case 4:
					if (overlaps(player.moveBounds, hitBounds)) {
						GameCanvas.lockX = true;
						GameCanvas.setCameraAnchor(this);
					}
					if (GameCanvas.lockX && !overlaps(player.moveBounds, moveBounds)) {
						GameCanvas.lockX = false;
						GameCanvas.scrollDy = 0;
						GameCanvas.clearCameraAnchor();
					}
					// While locked, the player is killed if its top falls more than 152 pixels
					// below the camera top.
					if (GameCanvas.lockX && GameCanvas.player.moveBounds[1] - GameCanvas.cameraY > 152) {
						GameCanvas.lockX = false;
						GameCanvas.scrollDy = 0;
						GameCanvas.player.setState(26);
						GameCanvas.clearCameraAnchor();
					}
					break;
				// Horizontal lock: the player dies if it falls behind the camera's left edge or
				// drops more than 160 pixels below its top.
				case 5:
					if (overlaps(player.moveBounds, hitBounds)) {
						GameCanvas.lockY = true;
						GameCanvas.setCameraAnchor(this);
					}
					if (GameCanvas.lockY && !overlaps(player.moveBounds, moveBounds)) {
						GameCanvas.lockY = false;
						GameCanvas.scrollDx = 0;
						GameCanvas.clearCameraAnchor();
					}
					if (GameCanvas.lockY && GameCanvas.cameraX - GameCanvas.player.moveBounds[0] > 0) {
						GameCanvas.lockY = false;
						GameCanvas.scrollDx = 0;
						GameCanvas.player.setState(26);
						GameCanvas.clearCameraAnchor();
					}
					if (GameCanvas.lockY && GameCanvas.player.moveBounds[1] - GameCanvas.cameraY > 160) {
						GameCanvas.lockY = false;
						GameCanvas.scrollDy = 0;
						GameCanvas.player.setState(26);
						GameCanvas.clearCameraAnchor();
					}
					break;
				case 10:
					if (moveBounds[0] <= GameCanvas.viewBounds[0]) {
						GameCanvas.clampMinX = moveBounds[0];
					}
					break;
				case 11:
					if (moveBounds[2] >= GameCanvas.viewBounds[2]) {
						GameCanvas.clampMaxX = moveBounds[2];
					}
					break;
				case 12:
					if (moveBounds[1] <= GameCanvas.viewBounds[1]) {
						GameCanvas.clampMinY = moveBounds[1];
					}
					break;
				case 13:
					if (moveBounds[3] >= GameCanvas.viewBounds[3]) {
						GameCanvas.clampMaxY = moveBounds[3];
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}
		// Caps falling speed for every kind at 8 pixels per step.
		if (speedY > 2048) {
			speedY = 2048;
		}
		if (boundsDirty) {
			computeBounds();
		}
		if (this.facingLeft) {
			flags |= 1;
			return;
		}
		flags &= ~1;
	}

	private static boolean isAirborneState(int checkedState) {
		switch (checkedState) {
		case 7:
		case 9:
		case 24:
		case 25:
			return true;
		default:
			return false;
		}
	}

	private static boolean isGroundState(int checkedState) {
		switch (checkedState) {
		case 0:
		case 1:
		case 5:
		case 35:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Snaps y to the last pixel row of the tile above the bottom edge: bottom 37 gives y 31, one
	 * cell lower when only the next row is solid. A fall of 9 or more cells ends in roll state 11
	 * at 1536. Example: falling 80 pixels is 10 cells, which rolls and, on a floor other than 10
	 * or 11, costs 1 point through event 21.
	 */
	private void land() {
		y = (moveBounds[3] + 1) / 8 << 3;
		y--;
		if (tileFloor < 10 && tileFloorNext >= 10) {
			y += 8;
		}
		speedY = 1;
		if ((y - jumpStartY) / 8 >= 9) {
			setState(11);
			speedX = facingLeft ? -1536 : 1536;
		} else {
			setState(1);
			speedX = 0;
		}
		if (!cheatEnabled && (y - jumpStartY) / 8 > 9 && tileFloorNext >= 10 && tileFloorNext != 10 && tileFloorNext != 11) {
			handleEvent(21, 0, 0, this);
		}
	}

	/**
	 * Resets the ground permissions and picks the next ground state from the held keys. A first
	 * press of a direction only turns; holding it walks through startWalking. It returns false
	 * only when there is no ground, bridge or carry and falling starts. In state 35, up stands the
	 * player up when the cell above is not over 10.
	 */
	private boolean handleGroundInput() {
		linkId = 0;
		canClimb = true;
		canJump = true;
		canAttack = true;
		if (state == 35) {
			if (GameCanvas.isKeyHeld(4112)) {
				if (facingLeft) {
					setState(11);
					speedX = facingBlocked() ? 0 : -1536;
				} else {
					facingLeft = true;
				}
				return true;
			}
			if (GameCanvas.isKeyHeld(8256)) {
				if (!facingLeft) {
					setState(11);
					speedX = facingBlocked() ? 0 : 1536;
				} else {
					facingLeft = false;
				}
				return true;
			}
		} else if (GameCanvas.isKeyHeld(4112)) {
			if (facingLeft) {
				return startWalking();
			}
			facingLeft = true;
		} else if (GameCanvas.isKeyHeld(8256)) {
			if (!facingLeft) {
				return startWalking();
			}
			facingLeft = false;
		}
		speedX = 0;
		speedY = 0;
		// There is no ground under the actor and neither onBridge nor carryCount keeps it up,
		// so it starts falling instead.
		if (!onGround && !onBridge && GameCanvas.carryCount <= 0) {
			startJump(0);
			canJump = false;
			canAttack = false;
			return false;
		}
		if (state == 35) {
			if (GameCanvas.getCollision((moveBounds[0] + moveBounds[2]) / 2 / 8, moveBounds[1] / 8 - 1) <= 10 && GameCanvas.isKeyHeld(16388)) {
				setState(1);
				GameCanvas.clearKeys();
			}
		} else if (ladderCooldown > 0) {
			if (state == 1 && GameCanvas.isKeyHeld(49412)) {
				setState(35);
				canJump = false;
			} else {
				setState(1);
			}
		} else if (GameCanvas.isKeyHeld(33024)) {
			setState(35);
		} else {
			setState(1);
		}
		return true;
	}

	/**
	 * Walks at 5 pixels per step, or 2 over floor values above 16 with the side cell open. On
	 * slopes 12 and 13 speedY becomes half of speedX, and on 14 and 15 half of its negative.
	 * Upward values are dropped, so only downhill adds speed: 1280 on value 12 gives 640.
	 */
	private boolean startWalking() {
		speedY = 0;
		if (!onGround && !onBridge && GameCanvas.carryCount <= 0) {
			canJump = false;
			canAttack = false;
			return false;
		}
		if (tileFloor > 16 && (facingLeft && tileLeft < 10 && !leftWallHit || !facingLeft && tileRight < 10 && !rightWallHit)) {
			setState(5);
			speedX = facingLeft ? -512 : 512;
		} else {
			if (state != 5) {
				walkFrames = 0;
			}
			setState(5);
			speedX = facingLeft ? -1280 : 1280;
		}
		if (tileFloor != 12 && tileFloor != 13) {
			if (tileFloor == 15 || tileFloor == 14) {
				speedY = -speedX >> 1;
			}
		} else {
			speedY = speedX >> 1;
		}
		if (speedY < 0) {
			speedY = 0;
		}
		return true;
	}

	/**
	 * True when the cell one column ahead and one row below y is 18 or more. It also moves y down
	 * by (y + 1) % 8, which is 0 when y is the last row of a tile.
	 */
	private boolean onSolidGround() {
		if (GameCanvas.getCollision(x / 8 + (facingLeft ? -1 : 1), y / 8 + 1) >= 18) {
			y += (y + 1) % 8;
			return true;
		}
		return false;
	}

	/**
	 * Costs 50 energy for each step the player's non-empty hit box overlaps this actor.
	 */
	private boolean checkPlayerHit() {
		if (GameCanvas.player.hitBounds[0] != GameCanvas.player.hitBounds[2] && overlaps(moveBounds, GameCanvas.player.hitBounds)) {
			energy -= 50;
			return true;
		}
		return false;
	}

	/** Clears (open) or fills with solid tiles (closed) the tiles under the given bounds. */
	private static void fillWall(int[] bounds, boolean open) {
		// The 4-pixel inset leaves cells that are only touched at the edges. Example: bounds {16,
		// 8, 40, 32} cover columns 2 to 4 and rows 0 to 3.
		int firstCol = (bounds[0] + 4) / 8;
		int lastCol = (bounds[2] - 4) / 8;
		int firstRow = (bounds[1] - 4) / 8;
		int lastRow = (bounds[3] - 4) / 8;
		for (int col = firstCol; col <= lastCol; col++) {
			if (open) {
				for (int row = firstRow; row <= lastRow; row++) {
					GameCanvas.setCollision(col, row, 0);
				}
			} else {
				for (int row = firstRow; row <= lastRow; row++) {
					GameCanvas.setCollision(col, row, 18);
				}
			}
		}
	}
}
