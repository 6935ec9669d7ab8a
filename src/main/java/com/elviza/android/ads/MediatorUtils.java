package com.elviza.android.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Utility methods for Mediator lists.
 */
class MediatorUtils
{
    private static final String TAG = "MediatorUtils";

    private MediatorUtils()
    {
    }

    public static LVDOConstants.LVDOAdStatus getStatus(Mediator mediator)
    {
        LVDOConstants.LVDOAdStatus status = null;
        if (mediator != null)
        {
            status = mediator.getStatus();
        }
        return status;
    }

    /**
     * Sort the mediators and return the first one that has no ad yet.
     *
     * @param mediators The mediator list.
     * @return the first mediator without an ad, or null.
     */
    public static Mediator findFirstNotWon(List<Mediator> mediators)
    {
        // Sorts the caller's list in place, then returns the first mediator whose hasAd flag is
        // false; status is not checked. A null or empty list gives null.
        Mediator nextNotWon = null;
        if (mediators != null && !mediators.isEmpty())
        {
            sortByPriority(mediators);

            for (int i = 0; i < mediators.size(); i++)
            {
                Mediator m = mediators.get(i);
                if (!m.isHasAd())
                {
                    nextNotWon = m;
                    break;
                }
            }
        }

        return nextNotWon;
    }

    public static String getPartnerName(Mediator mediator)
    {
        String name = null;
        if (mediator != null && mediator.mPartner != null)
        {
            name = mediator.mPartner.getPartnerName();
        }
        return name;
    }

    public static int getPriority(Mediator mediator)
    {
        int priority = -1;
        if (mediator != null && mediator.mPartner != null)
        {
            priority = mediator.mPartner.getPriority();
        }
        return priority;
    }

    public static String getPartnerType(Mediator mediator)
    {
        String type = null;
        if (mediator != null && mediator.mPartner != null)
        {
            type = mediator.mPartner.getType();
        }
        return type;
    }

    /**
     * Get the yield of the mediator that can be used
     *
     * @param mediator
     * @return the yield of the mediator that can be displayed in the ad
     */
    public static float getYield(Mediator mediator)
    {
        float yield = 0.0f;
        if (mediator != null && mediator.mPartner != null)
        {
            yield = mediator.mPartner.getEffectiveYield();
        }
        return yield;
    }

    public static void logMediators(List<Mediator> mediators)
    {
        if (mediators != null && !mediators.isEmpty())
        {
            ChocolateLogger.d(TAG, "Pri : ========== : Yld");
            for (int i = 0; i < mediators.size(); i++)
            {
                Mediator m = mediators.get(i);
                ChocolateLogger.d(TAG, "Print: " + m.toString());
            }
            ChocolateLogger.d(TAG, "Pri : ========== : Yld");
        }
    }

    /**
     * Find a winner from all possible Mediator Object.
     *
     * @param mediators List of Mediator Object.
     * @return Mediator Object of the Winner.
     */
    public static Mediator selectWinner(List<Mediator> mediators)
    {
        // Sorts the caller's list in place and marks only the chosen mediator WON; the others keep
        // their status. Returns null when no mediator has an ad.
        Mediator winner = null;
        if (mediators != null && !mediators.isEmpty()) {
            sortByPriority(mediators);
            winner = pickFuzzyBest(mediators);
            if (winner != null) {
                winner.setStatus(LVDOConstants.LVDOAdStatus.WON);
            }
        }
        return winner;
    }

    /**
     * sort the mediator based on the Priority
     * Resolve Tie Breaker between Priority
     *
     * @param mediators List of Mediator.
     */
    public static void sortByPriority(List<Mediator> mediators)
    {
        // A lower priority number comes first, and equal priorities put the higher effective yield
        // first. Every mediator and its partner must be non-null. The sort is stable, so fully
        // tied mediators keep their incoming order until pickFuzzyBest picks among them.
        Collections.sort(mediators, new Comparator<Mediator>()
        {
            @Override
            public int compare(final Mediator lhs, final Mediator rhs)
            {
                int i = lhs.mPartner.getPriority() - rhs.mPartner.getPriority();
                if (i == 0)
                {
                    i = Float.compare(rhs.mPartner.getEffectiveYield(), lhs.mPartner.getEffectiveYield());
                }
                return i;
            }
        });
    }

    /**
     * Expects a list sorted by sortByPriority. Mediators without ads are skipped, and the first
     * one with an ad sets the priority and yield to match.
     */
    private static Mediator pickFuzzyBest(List<Mediator> mediators)
    {
        // Fuzzy
        Mediator fuzzyBest = null;
        // A single mediator is returned only if it has an ad, with no grouping or random pick.
        if (mediators.size() == 1)
        {
            if (mediators.get(0).isHasAd())
            {
                fuzzyBest = mediators.get(0);
            }
        }
        else
        {
            // -100 for both values means no winner has been found yet.
            float winnerYield = -100;
            int winnerPriority = -100;
            List<Mediator> winnerGroup = new ArrayList<>(mediators.size());
            // Win Pairwise Comparison
            for (int i = 0; i < mediators.size(); i++)
            {
                Mediator mediator = mediators.get(i);

                // If Response_Empty, No need, Next.
                if (!mediator.isHasAd())
                {
                    continue;
                }

                // Compare to Winner
                if (winnerYield == -100 && winnerPriority == -100)
                {
                    winnerYield = getYield(mediator);
                    winnerPriority = getPriority(mediator);
                    winnerGroup.add(mediator);
                }
                // If previous Winner and current have same Priority and Yield, Add to Winner Group
                else if (winnerYield == getYield(mediator) && winnerPriority == getPriority(mediator))
                {
                    // Yields must be equal as floats, so 1.5 and 1.50001 land in different groups.
                    winnerGroup.add(mediator);
                }
                else
                {
                    // The list is sorted, so the first mediator with an ad that differs ends the
                    // tie group.
                    break;
                }
            }

            // Fuzzy between Winning Group
            if (winnerGroup.size() > 1) //If two or more winner group has same yield.
            {
                //This step only randomly picks the winner from the "same yield group".
                int randomTieBreaker = new Random().nextInt(winnerGroup.size());
                ChocolateLogger.d(TAG, "fuzzyBest index: " + randomTieBreaker + " of " + winnerGroup.size() + " in group. total mediators: " + mediators.size());
                // Example: sorted as priority 1 yield 2.0 with no ad, two at priority 1 yield 1.5
                // with ads, then priority 2 yield 3.0. The two 1.5 entries form the group, and
                // each is picked with probability one half.
                fuzzyBest = winnerGroup.get(randomTieBreaker);
            }
            else if (winnerGroup.size() == 1)
            {
                fuzzyBest = winnerGroup.get(0);
            }
        }
        return fuzzyBest;
    }
}
