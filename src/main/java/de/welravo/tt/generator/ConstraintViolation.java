/*
 * Holds counts of constraint violations and turns them into one integer rating that is 0 at best
 * and falls with every weighted violation. The penalty per violation is never set directly: static
 * weights in two groups, hard and soft, are each normalised over their own group's sum and spread
 * over a fixed budget by setPenalties, which runs once at class load and again after every weight
 * setter. All weights, penalties and the public static settings are shared by every instance, so a
 * weight change alters getPenalty, toString and compareTo of objects already created. Tallies can
 * be merged with add, ordered best-first by compareTo and counted without weights through the hard
 * and soft totals, and standardDeviation measures how far the ratings in a collection spread,
 * scaled by the justice factor.
 */
package de.welravo.tt.generator;

import java.util.Collection;

/**
 * <p>
 * This class contains the number of violations for each constraint. The value itself is
 * irrelevant without the whole context.
 * </p>
 */
public class ConstraintViolation implements Comparable<ConstraintViolation> {

  /**
   * Per-violation penalties of the hard group, derived only by setPenalties from the weights below
   * and shared by every instance; with the default weights each of them is above every soft
   * penalty.
   */
  private static int s_twoGamesPerDayPenalty;
  private static int s_unbalancedGamesPerHalfroundPenalty;
  private static int s_opponentTwicePerHalfroundPenalty;
  private static int s_noHardHomeCouplePenalty;
  private static int s_tooManyHomeGamesPenalty;
  private static int s_noMandatoryGamePenalty;
  private static int s_unbalancedHomeGamesPerRoundPenalty;
  
  /**
   * Soft-group penalties, scaled against MAX_SOFT_PENALTIES instead of MAX_HARD_PENALTIES; with
   * default weights the largest is 37600 for noRoadCouple, still below the smallest hard one.
   */
  private static int s_noHomeRoadAlternationPenalty;
  private static int s_gameGapTooSmallPenalty;
  private static int s_counterGameGapTooSmallPenalty;
  private static int s_noSoftHomeCouplePenalty;
  private static int s_noRoadCouplePenalty;
  private static int s_sisterTeamGameClashPenalty;
  private static int s_gameGapTooBigPenalty;
  private static int s_incompleteLastDaysPenalty;
  private static int s_unwantedDoubleGameDaysPenalty;

  /**
   * Relative weights of the hard group; only their ratio to the group's sum matters, because
   * setPenalties divides each by that sum, and the defaults here add up to 1.2.
   */
  private static float s_twoGamesPerDayWeight = 0.2f;
  private static float s_unbalancedGamesPerRoundWeight = 0.15f;
  private static float s_opponentTwicePerRoundWeight = 0.3f;
  private static float s_noHardHomeCoupleWeight = 0.15f;
  private static float s_tooManyHomeGamesWeight = 0.2f;
  private static float s_noMandatoryGameWeight = 0.2f;
  private static float s_unbalancedHomeGamesPerRoundWeight = 0.2f;
  
  /**
   * Weights of the soft group, normalised on their own; the defaults add up to 1.33, so raising
   * one of them lowers every other soft penalty but leaves the hard ones alone.
   */
  private static float s_noHomeRoadAlternationWeight = 0.02f;
  private static float s_gameGapTooSmallWeight = 0.02f;
  private static float s_counterGameGapTooSmallWeight = 0.08f;
  private static float s_noSoftHomeCoupleWeight = 0.1f;
  private static float s_noRoadCoupleWeight = 0.5f;
  private static float s_sisterTeamGameClashWeight = 0.2f;
  private static float s_gameGapTooBigWeight = 0.01f;
  private static float s_incompleteLastDaysWeight = 0.1f;
  private static float s_unwantedDoubleGameDaysWeight = 0.1f;

  /**
   * Budget each group's weights are spread over: a weight w in a group whose weights sum to S
   * gives a penalty of ceil(w * MAX / S).
   */
  private static final int MAX_HARD_PENALTIES = 400000;
  private static final int MAX_SOFT_PENALTIES = 10000;

  /**
   * Multiplies the result of standardDeviation; it takes no part in the per-violation penalties,
   * which is why its setter does not call setPenalties.
   */
  private static float s_justiceFactor = 0.5f;

  /**
   * Raw counts filled from outside; getPenalty weights them, the two totals count them unweighted,
   * and equals and hashCode compare them all.
   */
  public int twoGamesPerDay;
  public int unbalancedGamesPerRound;
  /**
   * It has to be divided by 2 when in the end presented to the user
   */
  public int opponentTwicePerRound;
  public int noHardHomeCouple;
  public int tooManyHomeGames;
  public int noMandatoryGame;
  public int noRoadCouple;
  
  public int unwantedDoubleGameDays;
  /**
   * The *Count fields are summed by add and take part in equals and hashCode, but neither
   * getPenalty, toString nor either violation total reads them.
   */
  public int unbalancedHomeGamesPerRoundCount;
  public int unbalancedHomeGamesPerRound;
  public int noAlterationWTCount;
  public int noAlterationWT;
  public int noAlterationSTCount;
  public int noAlterationST;
  public int gameGapTooSmallWTCount;
  public int gameGapTooSmallWT;
  public int gameGapTooSmallSTCount;
  public int gameGapTooSmallST;
  public int gameGapTooBigWTCount;
  public int gameGapTooBigWT;
  public int gameGapTooBigSTCount;
  public int gameGapTooBigST;
  /**
   * It has to be divided by 4 when in the end presented to the user
   */
  public int counterGameGapTooSmall;
  /**
   * Added to the rating as it is, without a weight: a value of 1000 lowers getPenalty by exactly
   * 1000, and add merges it like the counts.
   */
  public int additionalPenalty;
  /**
   * Also added unweighted to the rating, but add leaves it at this object's own value instead of
   * summing it.
   */
  public int justicePenalty;
  public int incompleteLastDaysWT;
  public int incompleteLastDaysST;
  public int noSoftHomeCouple;
  public int sisterTeamGameClashWT;
  public int sisterTeamGameClashST;
  
  public static int minGameDateDiff = 5;
  public static boolean weekendBetweenGames = false;
  public static int maxGameDateDiff = 14;
  public static int maxUnevenHomeGames = 0;
  public static int maxNoAlteration = 2;
  public static int minimumHomeRoadGap = 18;
  public static boolean noRoadCouples;
  public static boolean noHomeCouples;
  /**
   * The array reference is final but its twelve entries are writable and start at 0.
   */
  public static final int[] minGamesPerMonth = new int[12];

  static {
    // Static initialisers run in textual order, so every weight and both MAX constants above
    // already hold their values when the penalties are first derived here.
    setPenalties();
  }
  
  /**
   * The resulting integer contains a rating from MIN_VALUE (bad) to 0 (best). The weighted
   * value is returned. The importance can be specified by the weight setters.
   *
   * @return a rating
   */
  public int getPenalty() {
    // Sums each count times its penalty and negates the total, so no violations give 0 and any
    // positive count pushes the rating below zero. The halved and quartered counts use integer
    // division: opponentTwicePerRound of 3 counts once, counterGameGapTooSmall of 7 counts once.
    // With default weights one twoGamesPerDay (66667) plus two gameGapTooBigWT (2 × 76) give
    // -66819.
    return -(
      this.twoGamesPerDay * s_twoGamesPerDayPenalty
      + this.unbalancedGamesPerRound * s_unbalancedGamesPerHalfroundPenalty
      + this.tooManyHomeGames * s_tooManyHomeGamesPenalty
      + this.noMandatoryGame * s_noMandatoryGamePenalty
      + (this.opponentTwicePerRound/2) * s_opponentTwicePerHalfroundPenalty
      + (this.noRoadCouple / 2) * s_noRoadCouplePenalty
      + this.noHardHomeCouple * s_noHardHomeCouplePenalty
      + this.unbalancedHomeGamesPerRound * s_unbalancedHomeGamesPerRoundPenalty
      + (this.noAlterationWT + this.noAlterationST) * s_noHomeRoadAlternationPenalty
      + (this.counterGameGapTooSmall / 4) * s_counterGameGapTooSmallPenalty
      + this.noSoftHomeCouple * s_noSoftHomeCouplePenalty
      + this.unwantedDoubleGameDays * s_unwantedDoubleGameDaysPenalty
      + (this.incompleteLastDaysWT + this.incompleteLastDaysST)
      * s_incompleteLastDaysPenalty
      + (this.sisterTeamGameClashWT + this.sisterTeamGameClashST)
      * s_sisterTeamGameClashPenalty
      + (this.gameGapTooSmallWT + this.gameGapTooSmallST) * s_gameGapTooSmallPenalty
      + (this.gameGapTooBigWT + this.gameGapTooBigST)
      * s_gameGapTooBigPenalty
      + this.additionalPenalty
      + this.justicePenalty
      );
  }
  
  /**
   * Counts the six hard constraints without weights, halving opponentTwicePerRound as getPenalty
   * does; twoGamesPerDay 1 and opponentTwicePerRound 4 give 3.
   */
  public int getHardConstraintViolations () {
    return this.twoGamesPerDay
    + this.unbalancedGamesPerRound
    + this.opponentTwicePerRound/2
    + this.noHardHomeCouple
    + this.tooManyHomeGames
    + this.noMandatoryGame;
  }
  
  /**
   * Unweighted soft count with the same halving of noRoadCouple and quartering of
   * counterGameGapTooSmall as getPenalty, adding the WT and ST part of each pair;
   * additionalPenalty and justicePenalty are left out.
   */
  public int getSoftConstraintViolations () {
    return this.unbalancedHomeGamesPerRound
    + this.noAlterationWT
    + this.noAlterationST
    + this.gameGapTooSmallWT
    + this.gameGapTooSmallST
    + this.gameGapTooBigWT
    + this.gameGapTooBigST
    + this.counterGameGapTooSmall / 4
    + this.noSoftHomeCouple
    + this.noRoadCouple / 2
    + this.sisterTeamGameClashWT
    + this.sisterTeamGameClashST
    + this.incompleteLastDaysWT
    + this.incompleteLastDaysST
    + this.unwantedDoubleGameDays;
  }

  /**
   * @return the total penalty followed by the individual penalty parts
   */
  @Override
  public String toString() {
    // Prints the halved, quartered and WT+ST-summed values that getPenalty uses rather than the
    // raw fields, so the object cannot be rebuilt from this text; TH appears only while its
    // penalty is above 0, which a tooManyHomeGames weight of 0 prevents since ceil(0) is 0.
    return this.getPenalty() + " [" +
        "*TD=" + this.twoGamesPerDay +
        ", *UG=" + this.unbalancedGamesPerRound +
        ", *OT=" + (this.opponentTwicePerRound / 2) +
        ", *NH=" + this.noHardHomeCouple +
        (s_tooManyHomeGamesPenalty > 0 ? ", *TH=" + this.tooManyHomeGames : "")+
        ", NM=" + this.noMandatoryGame +
        ", NR=" + (this.noRoadCouple / 2) +
        ", UH=" + this.unbalancedHomeGamesPerRound +
        ", DG=" + this.unwantedDoubleGameDays +
        ", NA=" + (this.noAlterationWT + this.noAlterationST) +
        ", GS=" + (this.gameGapTooSmallWT + this.gameGapTooSmallST) +
        ", GB=" + (this.gameGapTooBigWT + this.gameGapTooBigST) +
        ", SH=" + this.noSoftHomeCouple +
        ", ST=" + (this.sisterTeamGameClashWT + this.sisterTeamGameClashST) +
        ", CG=" + (this.counterGameGapTooSmall / 4) +
        ", IL=" + (this.incompleteLastDaysWT + this.incompleteLastDaysST) +
        ", JP=" + this.justicePenalty +
        ", AP=" + this.additionalPenalty +
        "]";
  }

  /**
   * Adds another tally into this one field by field and leaves the argument unchanged. Halving
   * happens only when a rating is computed, so two tallies with opponentTwicePerRound 1 each rate
   * 0 for it alone but 1 once merged.
   */
  public void add(ConstraintViolation violation) {
    this.twoGamesPerDay += violation.twoGamesPerDay;
    this.unbalancedGamesPerRound += violation.unbalancedGamesPerRound;
    this.noHardHomeCouple += violation.noHardHomeCouple;
    this.noMandatoryGame += violation.noMandatoryGame;
    this.noRoadCouple += violation.noRoadCouple;
    this.opponentTwicePerRound += violation.opponentTwicePerRound;
    this.tooManyHomeGames += violation.tooManyHomeGames;
    this.unbalancedHomeGamesPerRoundCount += violation.unbalancedHomeGamesPerRoundCount;
    this.unbalancedHomeGamesPerRound += violation.unbalancedHomeGamesPerRound;
    this.unwantedDoubleGameDays += violation.unwantedDoubleGameDays;

    this.noAlterationWT += violation.noAlterationWT;
    this.noAlterationWTCount += violation.noAlterationWTCount;
    this.noAlterationST += violation.noAlterationST;
    this.noAlterationSTCount += violation.noAlterationSTCount;
    this.gameGapTooSmallWT += violation.gameGapTooSmallWT;
    this.gameGapTooSmallWTCount += violation.gameGapTooSmallWTCount;
    this.gameGapTooSmallST += violation.gameGapTooSmallST;
    this.gameGapTooSmallSTCount += violation.gameGapTooSmallSTCount;
    this.gameGapTooBigWT += violation.gameGapTooBigWT;
    this.gameGapTooBigWTCount += violation.gameGapTooBigWTCount;
    this.gameGapTooBigST += violation.gameGapTooBigST;
    this.gameGapTooBigSTCount += violation.gameGapTooBigSTCount;
    this.incompleteLastDaysWT += violation.incompleteLastDaysWT;
    this.incompleteLastDaysST += violation.incompleteLastDaysST;
    this.additionalPenalty += violation.additionalPenalty;

    this.counterGameGapTooSmall += violation.counterGameGapTooSmall;
    this.noSoftHomeCouple += violation.noSoftHomeCouple;
    this.sisterTeamGameClashWT += violation.sisterTeamGameClashWT;
    this.sisterTeamGameClashST += violation.sisterTeamGameClashST;
  }

  /**
   * The standard deviation. That is some kind of "average distance from the average". So
   * fairly small value results in equal ratings.
   *
   * @param violations the given set of violations
   * @return the standard deviation multiplied by the justice factor
   */
  public static float standardDeviation(Collection<ConstraintViolation> violations) {
    // Population form, dividing by the element count rather than by one less. An empty collection
    // makes both divisions 0/0, so the result is NaN. Example: ratings -100 and -300 give mean
    // -200, variance 10000, deviation 100 and, with the default factor 0.5, a result of 50.
    float mean = 0;
    for (ConstraintViolation v : violations) {
      mean += v.getPenalty();
    }
    mean /= violations.size();

    float variance = 0;
    for (ConstraintViolation v : violations) {
      // The order of the subtraction does not matter because the difference is squared.
      float x = mean - v.getPenalty();
      variance = variance + (x * x);
    }
    variance = variance / violations.size();
    return (float) (Math.sqrt(variance) * s_justiceFactor);
  }

  /**
   * Sets all the penalties according to the weights.
   */
  private static void setPenalties() {
    // Each group is normalised on its own: a weight's share of its group's sum decides its share
    // of that group's budget.
    float sum = s_twoGamesPerDayWeight + s_unbalancedGamesPerRoundWeight
      + s_opponentTwicePerRoundWeight + s_noHardHomeCoupleWeight + s_tooManyHomeGamesWeight
        + s_noMandatoryGameWeight;
    // Keeps the division below defined when every weight in the group is 0; each penalty then
    // comes out as ceil(0) = 0.
    if (sum == 0) sum = 0.0000001f;
    // Defaults: ceil(0.2 × 400000 / 1.2) = ceil(66666.67) = 66667; rounding up means any positive
    // weight yields a penalty of at least 1.
    s_twoGamesPerDayPenalty = (int) Math.ceil(s_twoGamesPerDayWeight * MAX_HARD_PENALTIES / sum);
    s_unbalancedGamesPerHalfroundPenalty = (int) Math.ceil(s_unbalancedGamesPerRoundWeight * MAX_HARD_PENALTIES / sum);
    s_opponentTwicePerHalfroundPenalty = (int) Math.ceil(s_opponentTwicePerRoundWeight * MAX_HARD_PENALTIES / sum);
    s_noHardHomeCouplePenalty = (int) Math.ceil(s_noHardHomeCoupleWeight * MAX_HARD_PENALTIES / sum);
    s_tooManyHomeGamesPenalty = (int) Math.ceil(s_tooManyHomeGamesWeight * MAX_HARD_PENALTIES / sum);
    s_noMandatoryGamePenalty = (int) Math.ceil(s_noMandatoryGameWeight * MAX_HARD_PENALTIES / sum);

    // The soft sum covers ten weights, the same ten whose penalties are set below.
    sum = s_unbalancedHomeGamesPerRoundWeight
    		+ s_noHomeRoadAlternationWeight
        + s_gameGapTooSmallWeight
        + s_gameGapTooBigWeight
        + s_counterGameGapTooSmallWeight
        + s_noSoftHomeCoupleWeight 
        + s_noRoadCoupleWeight
        + s_sisterTeamGameClashWeight
        + s_incompleteLastDaysWeight
        + s_unwantedDoubleGameDaysWeight;
    // ensure (sum != 0)
    if (sum == 0) sum = 0.0000001f;
    // The factor of ten is applied after rounding, so this penalty is a multiple of ten: by
    // default ceil(0.2 × 10000 / 1.33) = 1504 becomes 15040.
    s_unbalancedHomeGamesPerRoundPenalty = (int) Math.ceil(s_unbalancedHomeGamesPerRoundWeight * MAX_SOFT_PENALTIES / sum) * 10;
    s_noHomeRoadAlternationPenalty = (int) Math.ceil(s_noHomeRoadAlternationWeight * MAX_SOFT_PENALTIES / sum);
    s_gameGapTooSmallPenalty = (int) Math.ceil(s_gameGapTooSmallWeight * MAX_SOFT_PENALTIES / sum);
    s_gameGapTooBigPenalty = (int) Math.ceil(s_gameGapTooBigWeight * MAX_SOFT_PENALTIES / sum);
    s_counterGameGapTooSmallPenalty = (int) Math.ceil(s_counterGameGapTooSmallWeight * MAX_SOFT_PENALTIES / sum);
    s_noSoftHomeCouplePenalty = (int) Math.ceil(s_noSoftHomeCoupleWeight * MAX_SOFT_PENALTIES / sum);
    // Same tenfold scaling: by default ceil(0.5 × 10000 / 1.33) = 3760 becomes 37600, charged once
    // per two noRoadCouple counts since getPenalty halves that field.
    s_noRoadCouplePenalty = (int) Math.ceil(s_noRoadCoupleWeight * MAX_SOFT_PENALTIES / sum) * 10;
    s_sisterTeamGameClashPenalty = (int) Math.ceil(s_sisterTeamGameClashWeight * MAX_SOFT_PENALTIES / sum);
    s_incompleteLastDaysPenalty = (int) Math.ceil(s_incompleteLastDaysWeight * MAX_SOFT_PENALTIES / sum);
    s_unwantedDoubleGameDaysPenalty = (int) Math.ceil(s_unwantedDoubleGameDaysWeight * MAX_SOFT_PENALTIES / sum);

  }

  public static float getCounterGameGapTooSmallWeight() {
    return s_counterGameGapTooSmallWeight;
  }

  /**
   * Every weight setter stores the value and then recomputes all penalties, because one weight
   * shifts the penalties of its whole group; the change applies at once to every instance,
   * including ones already held in a sorted collection ordered by compareTo.
   */
  public static void setCounterGameGapTooSmallWeight(float counterGameGapTooSmallWeight) {
    s_counterGameGapTooSmallWeight = counterGameGapTooSmallWeight;
    setPenalties();
  }

  public static float getGameGapTooSmallWeight() {
    return s_gameGapTooSmallWeight;
  }

  public static void setGameGapTooSmallWeight(float gameGapTooSmallWeight) {
    s_gameGapTooSmallWeight = gameGapTooSmallWeight;
    setPenalties();
  }

  public static float getUnwantedDoubleGameDaysWeight() {
    return s_unwantedDoubleGameDaysWeight;
  }

  public static void setUnwantedDoubleGameDaysWeight(float unwantedDoubleGameDayWeight) {
    s_unwantedDoubleGameDaysWeight = unwantedDoubleGameDayWeight;
    setPenalties();
  }
  
  public static float getGameGapTooBigWeight() {
    return s_gameGapTooBigWeight;
  }

  public static void setGameGapTooBigWeight(float gameGapTooBigWeight) {
    s_gameGapTooBigWeight = gameGapTooBigWeight;
    setPenalties();
  }

  public static float getIncompleteLastDaysWeight() {
    return s_incompleteLastDaysWeight;
  }

  public static void setIncompleteLastDaysWeight(float weight) {
    s_incompleteLastDaysWeight = weight;
    setPenalties();
  }

  /**
   * The stored float is widened to double on return.
   */
  public static double getJusticeFactor() {
    return s_justiceFactor;
  }

  public static void setJusticeFactor(float justiceFactor) {
    // Takes effect on the next standardDeviation call; the penalties stay as they are.
    ConstraintViolation.s_justiceFactor = justiceFactor;
  }


  public static float getNoHardHomeCoupleWeight() {
    return s_noHardHomeCoupleWeight;
  }

  public static void setNoHardHomeCoupleWeight(float noHardHomeCoupleWeight) {
    s_noHardHomeCoupleWeight = noHardHomeCoupleWeight;
    setPenalties();
  }

  public static float getNoHomeRoadAlternationWeight() {
    return s_noHomeRoadAlternationWeight;
  }

  public static void setNoHomeRoadAlternationWeight(float noHomeRoadAlternationWeight) {
    s_noHomeRoadAlternationWeight = noHomeRoadAlternationWeight;
    setPenalties();
  }

  public static float getNoRoadCoupleWeight() {
    return s_noRoadCoupleWeight;
  }

  public static void setNoRoadCoupleWeight(float noRoadCoupleWeight) {
    s_noRoadCoupleWeight = noRoadCoupleWeight;
    setPenalties();
  }

  public static float getOpponentTwicePerRoundWeight() {
    return s_opponentTwicePerRoundWeight;
  }

  public static void setOpponentTwicePerRoundWeight(float opponentTwicePerRoundWeight) {
    s_opponentTwicePerRoundWeight = opponentTwicePerRoundWeight;
    setPenalties();
  }

  public static float getTooManyHomeGamesWeight() {
    return s_tooManyHomeGamesWeight;
  }

  public static void setTooManyHomeGamesWeight(float tooManyHomeGamesWeight) {
    s_tooManyHomeGamesWeight = tooManyHomeGamesWeight;
    setPenalties();
  }

  public static float getNoMandatoryGameWeight() {
    return s_noMandatoryGameWeight;
  }

  public static void setNoMandatoryGameWeight(float noMandatoryGameWeight) {
    s_noMandatoryGameWeight = noMandatoryGameWeight;
    setPenalties();
  }

  public static float getNoSoftHomeCoupleWeight() {
    return s_noSoftHomeCoupleWeight;
  }

  public static void setNoSoftHomeCoupleWeight(float softHomeCoupleWeight) {
    s_noSoftHomeCoupleWeight = softHomeCoupleWeight;
    setPenalties();
  }

  public static float getTwoGamesPerDayWeight() {
    return s_twoGamesPerDayWeight;
  }

  public static void setTwoGamesPerDayWeight(float twoGamesPerDayWeight) {
    s_twoGamesPerDayWeight = twoGamesPerDayWeight;
    setPenalties();
  }

  public static float getUnbalancedGamesPerRoundWeight() {
    return s_unbalancedGamesPerRoundWeight;
  }

  public static void setUnbalancedGamesPerRoundWeight(float unevenGamesPerRoundWeight) {
    s_unbalancedGamesPerRoundWeight = unevenGamesPerRoundWeight;
    setPenalties();
  }

  public static float getUnbalancedHomeGamesPerRoundWeight() {
    return s_unbalancedHomeGamesPerRoundWeight;
  }

  public static void setUnbalancedHomeGamesPerRoundWeight(float unevenHomeGamesPerRoundWeight) {
    s_unbalancedHomeGamesPerRoundWeight = unevenHomeGamesPerRoundWeight;
    setPenalties();
  }

  public static float getSisterTeamGameClashWeight() {
    return s_sisterTeamGameClashWeight;
  }

  /**
   * The weight is used to create a penalty for the constraint "sisterTeamGameClash".
   * @param sisterTeamGameClashWeight the new weight
   */
  public static void setSisterTeamGameClashWeight(float sisterTeamGameClashWeight) {
    s_sisterTeamGameClashWeight = sisterTeamGameClashWeight;
    setPenalties();
  }
  
	@Override
	public int compareTo(ConstraintViolation o) {
		// Reverses the rating order so the better, higher rating sorts first: ratings -10 and -50
		// give -(-10 + 50) = -40. Equal ratings compare as 0 even when equals is false, so a
		// sorted set keeps only one of two such tallies.
		return -(getPenalty()-o.getPenalty());
	}

	@Override
	public int hashCode() {
		// Mixes in every instance field, the same ones equals checks, so equal objects get equal
		// hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.additionalPenalty;
		result = prime * result + this.counterGameGapTooSmall;
		result = prime * result + this.gameGapTooBigST;
		result = prime * result + this.gameGapTooBigSTCount;
		result = prime * result + this.gameGapTooBigWT;
		result = prime * result + this.gameGapTooBigWTCount;
		result = prime * result + this.gameGapTooSmallST;
		result = prime * result + this.gameGapTooSmallSTCount;
		result = prime * result + this.gameGapTooSmallWT;
		result = prime * result + this.gameGapTooSmallWTCount;
		result = prime * result + this.incompleteLastDaysST;
		result = prime * result + this.incompleteLastDaysWT;
		result = prime * result + this.justicePenalty;
		result = prime * result + this.noAlterationST;
		result = prime * result + this.noAlterationSTCount;
		result = prime * result + this.noAlterationWT;
		result = prime * result + this.noAlterationWTCount;
		result = prime * result + this.noHardHomeCouple;
		result = prime * result + this.noRoadCouple;
		result = prime * result + this.noSoftHomeCouple;
		result = prime * result + this.opponentTwicePerRound;
		result = prime * result + this.sisterTeamGameClashST;
		result = prime * result + this.sisterTeamGameClashWT;
		result = prime * result + this.tooManyHomeGames;
		result = prime * result + this.twoGamesPerDay;
		result = prime * result + this.unbalancedGamesPerRound;
		result = prime * result + this.unbalancedHomeGamesPerRound;
		result = prime * result + this.unbalancedHomeGamesPerRoundCount;
		result = prime * result + this.unwantedDoubleGameDays;
		result = prime * result + this.noMandatoryGame;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares every instance field, including the *Count fields and justicePenalty that the
		// rating ignores, so two tallies with the same rating can still be unequal; instanceof
		// also accepts subclasses.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ConstraintViolation))
			return false;
		ConstraintViolation other = (ConstraintViolation) obj;
		if (this.additionalPenalty != other.additionalPenalty)
			return false;
		if (this.counterGameGapTooSmall != other.counterGameGapTooSmall)
			return false;
		if (this.gameGapTooBigST != other.gameGapTooBigST)
			return false;
		if (this.gameGapTooBigSTCount != other.gameGapTooBigSTCount)
			return false;
		if (this.gameGapTooBigWT != other.gameGapTooBigWT)
			return false;
		if (this.gameGapTooBigWTCount != other.gameGapTooBigWTCount)
			return false;
		if (this.gameGapTooSmallST != other.gameGapTooSmallST)
			return false;
		if (this.gameGapTooSmallSTCount != other.gameGapTooSmallSTCount)
			return false;
		if (this.gameGapTooSmallWT != other.gameGapTooSmallWT)
			return false;
		if (this.gameGapTooSmallWTCount != other.gameGapTooSmallWTCount)
			return false;
		if (this.incompleteLastDaysST != other.incompleteLastDaysST)
			return false;
		if (this.incompleteLastDaysWT != other.incompleteLastDaysWT)
			return false;
		if (this.justicePenalty != other.justicePenalty)
			return false;
		if (this.noAlterationST != other.noAlterationST)
			return false;
		if (this.noAlterationSTCount != other.noAlterationSTCount)
			return false;
		if (this.noAlterationWT != other.noAlterationWT)
			return false;
		if (this.noAlterationWTCount != other.noAlterationWTCount)
			return false;
		if (this.noHardHomeCouple != other.noHardHomeCouple)
			return false;
		if (this.noRoadCouple != other.noRoadCouple)
			return false;
		if (this.noSoftHomeCouple != other.noSoftHomeCouple)
			return false;
		if (this.opponentTwicePerRound != other.opponentTwicePerRound)
			return false;
		if (this.sisterTeamGameClashST != other.sisterTeamGameClashST)
			return false;
		if (this.sisterTeamGameClashWT != other.sisterTeamGameClashWT)
			return false;
		if (this.tooManyHomeGames != other.tooManyHomeGames)
			return false;
		if (this.twoGamesPerDay != other.twoGamesPerDay)
			return false;
		if (this.noMandatoryGame != other.noMandatoryGame)
			return false;
		if (this.unbalancedGamesPerRound != other.unbalancedGamesPerRound)
			return false;
		if (this.unbalancedHomeGamesPerRound != other.unbalancedHomeGamesPerRound)
			return false;
		if (this.unbalancedHomeGamesPerRoundCount != other.unbalancedHomeGamesPerRoundCount)
			return false;
		if (this.unwantedDoubleGameDays != other.unwantedDoubleGameDays)
			return false;
		return true;
	}


}

// vim: set et ts=2 sw=2 sts=2:
