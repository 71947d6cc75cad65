package unnamed;

import java.io.DataInputStream;

public class ActionElement extends GameObject {

    public byte conditionType;
    public byte valueType;
    public int value;

    public ActionElement() {
        this.kind = 13;
    }

    @Override
    public void render(Graphics graphics) {
    }

    @Override
    public void readBody(DataInputStream stream) {
    }

    @Override
    public void init() {
        this.conditionType = (byte)this.getCell(77);
        this.valueType = (byte)this.getCell(78);
        // valueType, read from property 78, picks the source of value: 66,
        // 79 or 80. Any other selector leaves value unchanged.
        switch (this.valueType) {
            case 0: {
                this.value = this.getCell(66);
                break;
            }
            case 1: {
                this.value = this.getCell(79);
                break;
            }
            case 2: {
                this.value = this.getCell(80);
                break;
            }
        }
    }

    @Override
    public boolean execute() {
        // Acts only while held. conditionType 0 needs the current frame's active widget to be the
        // parent, and 1 needs the current frame to be the parent's owner; other types add none.
        if (!this.isHold()) {
            return false;
        }
        switch (this.conditionType) {
            case 0: {
                if (ScriptManager.getCurrent().getCurrent().active != this.parent) {
                    return false;
                }
                break;
            }
            case 1: {
                if (ScriptManager.getCurrent().getCurrent() != ((Widget)this.parent).owner) {
                    return false;
                }
                break;
            }
        }
        switch (this.valueType) {
            case 0: {
                ((Widget)this.parent).fireEvent(this.value);
                break;
            }
            case 1: {
                main.GameMain.uiManager.onLevelEvent(this.value);
                break;
            }
            case 2: {
                ScriptManager.getCurrent().vm.jumpTo(this.value);
                break;
            }
        }
        // Runs after any dispatch, also when the selector matched no case; true is returned
        // whenever the conditions passed.
        main.GameMain.resetStage();
        return true;
    }
}
