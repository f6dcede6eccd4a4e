/**
 * Holds ten monthly expense amounts and derives totals from them. sum adds all ten, and
 * updateTotals, given the monthly income, stores the monthly and yearly expense and the savings
 * left over. For example, an income of 3000 and expenses of 2500 give savings of 500 a month and
 * 6000 a year.
 */
final class Expenses{
    public int[] values = {0,0,0,0,0,0,0,0,0,0};
    public int monthly;
    public int yearly;
    public int yearlySavings;
    public int monthlySavings;

    public Expenses(){}

    public final void clear(){
        for(int i=0; i<10; i++) {
            values[i] = 0;
        }
    }

    public final int sum(){
       int expenseSum = 0;
       for(int i=0; i<10; i++){
            expenseSum = expenseSum + this.values[i];
       }
       return expenseSum;
    }

    public final void updateTotals(int incomeSum){
        this.monthly = sum();
        this.yearly = this.monthly * 12;
        this.monthlySavings = incomeSum - this.monthly;
        this.yearlySavings = this.monthlySavings * 12;
    }
}
