/**
 * Holds three monthly income amounts. updateTotals stores their sum as the monthly total and
 * twelve times that sum as the yearly total, so callers run it before reading either field.
 */
final class Income{
    public int[] values = {0,0,0};
    public int monthly;
    public int yearly;

    public final void clear(){
        for(int i=0; i<3; i++) {
            values[i] = 0;
        }
    }

    public final int sum(){
       int incomeSum = 0;
       for(int i=0; i<3; i++){
            incomeSum = incomeSum + this.values[i];
       }
       return incomeSum;
    }

    public final void updateTotals(){
        this.monthly = sum();
        this.yearly = this.monthly * 12;

    }
}
