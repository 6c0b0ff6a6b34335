/*
 * Supplies one image page for each question of the current level, using GuessImageByLetterActivity
 * for the count and the ids. setParentActivity must be called before the pager asks for the count
 * or for items.
 */
package net.prirenia.carphotoquiz;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class QuestionImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private GuessImageByLetterActivity activity;

    public QuestionImageFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setParentActivity(GuessImageByLetterActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.getNumberOfQuestionsInThisLevel();
    }

    @Override
    public Fragment getItem(int position) {
        // Converts the page position to a question number in the current level: with a maximum of
        // 20 per level, level 2 and position 0 give (2-1)*20+1+0 = 21.
        return PageQuestionImageFragment.newInstance(activity.getQuestionIDByQuestionNumber((Game.getLevelNumber(activity.getCurrentQuestionNumber()) - 1) * IConst.MAX_NUMBER_OF_QUESTIONS_IN_ONE_LEVEL + 1 + position));
    }
}
