/*
 * Keeps the player's counters (stamina, energy and three slot charges), four timestamps and a few
 * small integers, with capped add and floored spend methods and a binary save and load. save and
 * load must keep one field order: stamina, energy, slot count and values, the energy, stamina,
 * daily and weekly timestamps, then streak and multiplier; bonusCount is not written. Timing
 * checks compare stored timestamps with ClockTime through now(), either as a fixed 86400000 gap
 * (daily) or against the next local midnight (stamina and weekly). Reward, recovery, bonus and
 * score are computed from energy and from GameMenuScreen's loaded data.
 */
package app.state;

import app.menu.GameMenuScreen;
import game.util.Counter;
import game.util.LongHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import ralrarex.android.util.ClockTime;
import ralrarex.android.util.DataIO;

public final class PlayerResources {

    /**
     * Starting charges for slots 0, 1 and 2; the constructor indexes it by slot, so it must hold
     * at least as many entries as slots.
     */
    public static final int[] DEFAULT_SLOTS = new int[] { 5, 3, 2 };
    private Counter stamina;
    private Counter energy;
    private Counter[] slots;
    private LongHolder energyTimestamp;
    private LongHolder staminaTimestamp;
    private LongHolder dailyTimestamp;
    private LongHolder weeklyTimestamp;
    public int streak;
    public int multiplier;
    public int bonusCount;
    /**
     * Static but reassigned by every constructor, so all instances read getBonus data from the
     * screen held by the most recent construction.
     */
    private static GameMenuScreen menuScreen;

    /**
     * Adds one and caps at 100.
     */
    public final void addEnergy() {
        energy.add(1);
        if(energy.getValue() <= 100) return;
        energy.setValue(100);
    }

    /**
     * Gives the milliseconds from the current clock to the local midnight after time; with time at
     * 23:00 and the clock also at 23:00 the result is 3600000.
     */
    public static long msUntilTomorrow(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // The lenient Calendar rolls day + 1 over month and year ends, e.g. Jan 31 becomes Feb 1
        // 00:00:00.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        long midnight = calendar.getTimeInMillis();
        // Measured from the current clock, not from time, so a negative result means the local
        // midnight after time has already passed.
        return midnight - now();
    }

    public static long now() {
        return ClockTime.getTime();
    }

    public PlayerResources() {
        menuScreen = GameMenuScreen.getInstance();
        stamina = new Counter(10);
        energy = new Counter(1);
        slots = new Counter[3];
        for(int iSlot = 0; iSlot < slots.length; iSlot++) {
            slots[iSlot] = new Counter(DEFAULT_SLOTS[iSlot]);
        }
        this.energyTimestamp = new LongHolder();
        this.staminaTimestamp = new LongHolder();
        this.dailyTimestamp = new LongHolder();
        this.weeklyTimestamp = new LongHolder();
        this.streak = 0;
        this.multiplier = 0;
        this.bonusCount = 0;
    }

    public final void gainEnergy() {
        addEnergy();
    }

    /**
     * Caps at 999; a negative amount is not floored here.
     */
    public final void addStamina(int amount) {
        stamina.add(amount);
        if(stamina.getValue() <= 999) return;
        stamina.setValue(999);
    }

    /**
     * Caps each slot at 99; a slot index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public final void addSlotCharge(int slot, int amount) {
        slots[slot].add(amount);
        if(slots[slot].getValue() <= 99) return;
        slots[slot].setValue(99);
    }

    /**
     * Reads in exactly the order save writes; bonusCount is not in the stream, so it keeps
     * whatever value it already had.
     */
    public final void load(InputStream is) {
        stamina = new Counter(DataIO.readInt(is));
        energy = new Counter(DataIO.readInt(is));
        // The array size comes from the stream, so getSlot and useSlot work with however many
        // slots the save held, not necessarily three.
        slots = new Counter[DataIO.readInt(is)];
        for(int i = 0; i < slots.length; i++) {
            slots[i] = new Counter(DataIO.readInt(is));
        }
        energyTimestamp = new LongHolder(DataIO.readLong(is));
        staminaTimestamp = new LongHolder(DataIO.readLong(is));
        dailyTimestamp = new LongHolder(DataIO.readLong(is));
        weeklyTimestamp = new LongHolder(DataIO.readLong(is));
        streak = DataIO.readInt(is);
        multiplier = DataIO.readInt(is);
        // A timestamp later than the current clock is pulled back to now − 0x5265c00 (86400000),
        // so isDailyReady becomes true at once and the midnight that the stamina and weekly checks
        // compute falls at or before now.
        if(energyTimestamp.getValue() > now()) {
            energyTimestamp.setValue(now() - 0x5265c00L);
        }
        if(staminaTimestamp.getValue() > now()) {
            staminaTimestamp.setValue(now() - 0x5265c00L);
        }
        if(weeklyTimestamp.getValue() > now()) {
            weeklyTimestamp.setValue(now() - 0x5265c00L);
        }
        if(dailyTimestamp.getValue() > now()) {
            dailyTimestamp.setValue(now() - 0x5265c00L);
        }
    }

    public final void save(OutputStream os) throws IOException {
        DataIO.writeInt(os, stamina.getValue());
        DataIO.writeInt(os, energy.getValue());
        DataIO.writeInt(os, slots.length);
        for(int i = 0; i < slots.length; i++) {
            DataIO.writeInt(os, slots[i].getValue());
        }
        DataIO.writeLong(os, energyTimestamp.getValue());
        DataIO.writeLong(os, staminaTimestamp.getValue());
        DataIO.writeLong(os, dailyTimestamp.getValue());
        DataIO.writeLong(os, weeklyTimestamp.getValue());
        DataIO.writeInt(os, streak);
        DataIO.writeInt(os, multiplier);
    }

    public final void setEnergyTimestamp(long time) {
        energyTimestamp.setValue(time);
    }

    /**
     * Spends only when stamina covers amount: stamina 10 with amount 12 returns false and leaves
     * stamina unchanged. A negative amount passes the check and raises stamina.
     */
    public final boolean spendStamina(int amount) {
        boolean spent = false;
        if(amount <= stamina.getValue()) {
            stamina.add(-amount);
            if(stamina.getValue() < 0) {
                stamina.setValue(0);
            }
            spent = true;
        }
        return spent;
    }

    public final void useEnergy() {
        energy.add(-1);
        if(energy.getValue() < 0) {
            energy.setValue(0);
        }
    }

    public final void useSlot(int slot) {
        slots[slot].add(-1);
        if(slots[slot].getValue() < 0) {
            slots[slot].setValue(0);
        }
    }

    public final void setStaminaTimestamp(long time) {
        staminaTimestamp.setValue(time);
    }

    public final int getEnergy() {
        return energy.getValue();
    }

    public final int getSlot(int slot) {
        return slots[slot].getValue();
    }

    public final void setDailyTimestamp(long time) {
        dailyTimestamp.setValue(time);
    }

    public final int getStamina() {
        return stamina.getValue();
    }

    public final void setWeeklyTimestamp(long time) {
        weeklyTimestamp.setValue(time);
    }

    /**
     * Below 99 the reward is value² × 100 (energy 5 gives 2500, energy 98 gives 960400); at 99 or
     * more it jumps to 1000000.
     */
    public final int getEnergyReward() {
        int value = energy.getValue();
        int reward = value * value * 100;
        if(value >= 99) {
            reward = 1000000;
        }
        return reward;
    }

    /**
     * Computes 2 × (energy − 1) + 3 and passes it with 200 to GameMenuScreen.minInt; energy 1
     * gives 3 and energy 50 gives 101.
     */
    public final int getRecoveryRate() {
        return GameMenuScreen.minInt((((energy.getValue() - 1) * 2) + 3), 200);
    }

    public final long getEnergyTimestamp() {
        return energyTimestamp.getValue();
    }

    public final long getDailyTimestamp() {
        return dailyTimestamp.getValue();
    }

    /**
     * Uses a fixed 86400000 gap since the stored time rather than a calendar midnight, unlike the
     * stamina and weekly checks.
     */
    public final boolean isDailyReady() {
        return now() - dailyTimestamp.getValue() >= 86400000L;
    }

    /**
     * Becomes true once the local midnight after the stored stamina time has passed; if the clock
     * sits exactly on that midnight the result is 0 and the check is still false.
     */
    public final boolean isStaminaRefillDue() {
        return msUntilTomorrow(staminaTimestamp.getValue()) < 0L;
    }

    public final boolean isWeeklyDue() {
        return msUntilTomorrow(weeklyTimestamp.getValue()) < 0L;
    }

    public final int getBonus() {
        // (values[3] + (values[2] − 1) × 52) × (multiplier + 1), e.g. 10, 3 and 0 give (10 +
        // 104) × 1 = 114.
        return (menuScreen.loadedData.values[3] + (menuScreen.loadedData.values[2] - 1)*52)*(multiplier + 1);
    }

    /**
     * Energy times 50, so 100 energy scores 5000.
     */
    public final int getEnergyScore() {
        return energy.getValue() * 50;
    }
}
