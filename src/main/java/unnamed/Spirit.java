/*
 * Unit in mode 6 that follows a host unit: its Y position and on-screen test come from the host,
 * and its draw and playState do nothing. Each update refreshes the controller when the host is the
 * focused unit. While host.isSelectable() is false, action 0 picks a target and tries the
 * controller skill, action 3 waits out a timer before returning to 0, and action 4 runs the script
 * once per update.
 */
package unnamed;

public class Spirit extends Unit {
  public main.SkillInstance controller;
  public Unit host;
  public boolean facingLeft = false;

  public Spirit(int typeId) {
    super(typeId);
    this.mode = 6;
  }

  /**
   * Flag 1 is cleared first and set when the skill is blocked. Results: -5 skill already active,
   * -6 requirements not met, -8 flag 1 found set after the skill's string-38 script ran, and
   * otherwise 1 once applySkill has run.
   */
  private int useSkill(main.SkillInstance skill) {
    int result = 1;
    setFlag(1, false);
    if (skill.isActive()) {
      setFlag(1, true);
      result = -5;
    } else if (!skill.meetsRequirements()) {
      setFlag(1, true);
      result = -6;
    } else {
      String message = skill.getString(38);
      if (message.length() > 0) {
        // When hasCharges is true the script runs against the current target, otherwise with a
        // null target.
        if (skill.hasCharges()) {
          script.runScript(target, message);
        } else {
          script.runScript(null, message);
        }
      }
      if (hasFlag(1)) {
        result = -8;
      } else {
        applySkill(skill);
      }
    }
    return result;
  }

  private void applySkill(main.SkillInstance skill) {
    // A positive delay moves to action 3 instead of chatting now. sendEquip runs in both cases.
    delayFrames = skill.getStat(45);
    if (delayFrames > 0) {
      setAction(3);
    } else {
      sendChat(target, skill.getString(38));
    }
    main.GameMain.sceneHandler.sendEquip(this, target, skill);
  }

  private boolean isHostFocused() {
    return host != null && host == WorldState.focus;
  }

  @Override
  public int getPosY() {
    // Two units above or below the host depending on facingLeft; host must be non-null.
    return facingLeft ? host.posY - 2 : host.posY + 2;
  }

  @Override
  public void setAction(int action) {
    switch (action) {
      case 3:
        // stateTimer is an absolute time: with lastFrameTime 10000 and delayFrames 200 it is
        // 10700, and update returns to action 0 once lastFrameTime passes 14700.
        stateTimer = main.GameMain.lastFrameTime + delayFrames + 500L;
        break;
      case 0:
        setFacing((byte) 0);
        break;
      case 4:
        // The controller starts only when the host is the focused unit.
        if (isHostFocused() && controller != null) {
          controller.begin(this);
        }
        break;
    }
    // The action is kept both in currentAction and in attribute 14.
    currentAction = action;
    attributes.put(14, action);
  }

  @Override
  public void playState(int action, boolean loop) {
  }

  @Override
  public void draw(Graphics g, int offsetX, int offsetY) {
  }

  @Override
  public void sendChat(Unit source, String message) {
    super.sendChat(source, message);
    // Chatting turns the unit to facing 1, while action 0 sets facing 0.
    setFacing((byte) 1);
  }

  @Override
  public void register() {
    // Publishes mode, which the constructor sets to 6, as attribute 202.
    setAttr(202, mode);
  }

  @Override
  public void disposeSprite() {
    super.disposeSprite();
    // With host cleared, update, getPosY and isOnScreen must not run, since they read host without
    // a null check.
    host = null;
    controller = null;
  }

  @Override
  public void update() {
    if (isHostFocused() && controller != null) {
      controller.updateProgress();
    }
    if (!host.isSelectable()) {
      switch (currentAction) {
        case 0: {
          if (isHostFocused() && controller != null) {
            // Controller flag 2 aims at the focused unit's autoTarget instead of the focused unit
            // itself.
            if (controller.hasFlag(2)) {
              target = WorldState.focus.autoTarget;
            } else {
              target = WorldState.focus;
            }
            if (canTarget(target)) {
              useSkill(controller);
            }
          }
          break;
        }
        case 3: {
          if (main.GameMain.lastFrameTime > stateTimer + 4000L) {
            setAction(0);
          }
          break;
        }
        case 4: {
          script.runOnce();
          break;
        }
      }
    }
  }

  @Override
  public String toString() {
    // A fixed two-character label followed by the unit id.
    return "\u5668\u7075" + unitId;
  }

  @Override
  public boolean isOnScreen() {
    return host.isOnScreen();
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public void reset() {
    super.reset();
    host = null;
    controller = null;
  }
}
