/*
 * Fits least-squares linear models: OneRegression fits y = a + b·x from interleaved x,y pairs, and
 * both MultipleRegression variants build the normal equations for an intercept plus cols-1
 * predictors, then hand them to LinearEquations, which solves them by Gaussian elimination and
 * back substitution. Each fitter can also fill a caller array with fit sums: [0] regression sum of
 * squares, [1] residual sum of squares, [2] regression mean square and [3] residual mean square,
 * so that array needs at least four slots.
 */
package util.misc;

public class LinearRegression {
	
	/**
	 * Worked example: pairs (1,2),(2,4),(3,6) give xa=2, ya=4, Lxx=2 and Lxy=4, so b=2, a=0 and
	 * the result is {0, 2}; data must hold 2·rows values, and when every x is equal Lxx is 0 and b
	 * becomes infinite or NaN.
	 */
	public static final double[] OneRegression(double []data /* x y x y... */,int rows,double []SquarePoor){
		if(data==null || rows<1) return null; //无效参数
		
		double Lxx=0,Lxy=0,xa=0,ya=0;
		for(int i=0;i<rows;i++){
			xa+=data[i<<1];
			ya+=data[(i<<1)+1];
		}
		xa/=rows;
        ya/=rows;
        
        for(int i=0;i<rows;i++){
            double x=data[i<<1];
        	double y=data[(i<<1)+1];
        	Lxx+=(x-xa)*(x-xa);
        	Lxy+=(x-xa)*(y-ya);
        }
        
        double b=Lxy/Lxx;
        double a=ya-b*xa;
        
    	if(SquarePoor!=null){
    		SquarePoor[1]=SquarePoor[0]=0;
    		for(int i=0;i<rows;i++){
    			double x=data[i<<1];
    			double y=data[(i<<1)+1];
    			// Lxy is reused here to hold the fitted value a+b·x of this point.
    			Lxy=a+b*x;
                SquarePoor[0]+=(Lxy-ya)*(Lxy-ya);
        	    SquarePoor[1]+=(y-Lxy)*(y-Lxy);
    		}
    		SquarePoor[2]=SquarePoor[0];
            // The residual mean square uses rows-2 degrees of freedom, so with exactly two rows
            // this divides by zero and gives NaN or infinity.
            SquarePoor[3]=SquarePoor[1]/(rows-2);
    	}
    	
    	return new double[]{a,b};
    	
   }
   
   static final void FreeData(double [][]dat,double []d,int count){
       for(int i=0;i<count;i++)dat[i]=null;
       dat=null;
   }
   
   /**
    * data is a row-major augmented matrix of count rows by count+1 columns, coefficients then
    * right-hand side; it is copied into dat, so the caller's array keeps its values, which
    * MultipleRegression relies on afterwards. Returns 0 with the solution in Answer[0..count-1],
    * or -1 when a pivot column holds only zeros from the diagonal down.
    */
   static final int LinearEquations(double []data,int count,double []Answer){
	   double [][]dat=new double[count][];
	   for(int i=0;i<count;i++){
	       dat[i]=new double[count+1];
	       System.arraycopy(data,(count+1)*i,dat[i],0,count+1);
	   }
       double []d=new double[count+1];

       // When a pivot is exactly zero, the first later row with a nonzero entry in that column is
       // swapped in through the temporary row d; the inner loop stops as soon as the pivot becomes
       // nonzero.
       for(int i=0;i<count-1;i++){
           for(int j=i+1;j<count&&dat[i][i]==0;j++)
               if(dat[j][i]!=0){
                  System.arraycopy(dat[i], 0, d, 0, count+1);
                  System.arraycopy(dat[j], 0, dat[i], 0, count+1);
                  System.arraycopy(d, 0, dat[j], 0, count+1);
               }
           if(dat[i][i]==0){
                 FreeData(dat,d,count);
                 return -1;
           }
           for(int j=i+1;j<count;j++){
                  // Subtracting tmp times the pivot row zeroes column i of row j; k starts at i
                  // because earlier columns of both rows are already zero.
                  double tmp=dat[j][i]/dat[i][i];
                  for(int k=i;k<=count;k++) dat[j][k]-=dat[i][k]*tmp;
           }
       }
       
       //最下面一行的解//
       for(int i=0;i<count;i++) d[i]=0;
       // d was just zeroed to serve as each row's running sum of already solved terms; after
       // elimination the last row has only one unknown left.
       Answer[count-1]=(dat[count-1][count])/dat[count-1][count-1];
       
       //逐个求解！
       for(int i=count-2;i>=0;i--){
           // Answer[j] for every j above i is already known, so those terms are summed into d[i]
           // and taken off the right-hand side.
           for(int j=count-1;j>i;j--)d[i]+=Answer[j]*dat[i][j];
           Answer[i]=(dat[i][count]-d[i])/dat[i][i];
       }
       
       FreeData(dat,d,count);
       return 0;
   }
   
   /**
    * data is row-major with rows records of cols values, the first cols-1 being predictors and the
    * last the response; Answer needs cols slots and gets the intercept in Answer[0] and the
    * coefficient of predictor j in Answer[j]. Returns -1 on bad arguments or a singular system,
    * else 0.
    */
   public final static int MultipleRegression(double []data,int rows,int cols,double []Answer,double []SquarePoor){
       int i,j,k,t,m=cols-1;
       double []pdat;
       
       //参数错误！//
       if(data==null||Answer==null||rows<2||cols<2)
          return -1;
          
       pdat=new double[(cols+1)*cols];
       
       /* 计算第一行的前cols-1个元素 ......*/
       pdat[0]=rows;                 /* 第一行第一列元素    */
       // For each predictor i, row 0 and column 0 get its sum, the diagonal gets its sum of
       // squares, and its cross-product with each later predictor goes into both symmetric cells.
       for(i=0;i<m;i++){
           double a=0,b=0;
           for(k=i,j=0;j<rows;j++,k+=cols){
               a+=data[k];
               b+=data[k]*data[k];
           }
           pdat[i+1]=a;
           pdat[(i+1)*(cols+1)]=a;
           pdat[(i+1)*(cols+1)+i+1]=b;
           for(j=i+1;j<m;j++){
               for(a=0,k=0,t=0;t<rows;t++,k+=cols)
                   a+=data[k+i]*data[k+j];
               pdat[(i+1)*(cols+1)+j+1]=a;
               pdat[(j+1)*(cols+1)+i+1]=a;
           }
       }
       
       /* 计算第一行 的   第cols个元素  第一列 ，第二列，...的元素 */
       double y=0;
       for(i=0,k=cols-1;i<rows;i++,k+=cols)y+=data[k];
       pdat[cols]=y;
       for(j=0;j<m;j++){
           double a=0;
           for(i=0,k=0;i<rows;i++,k+=cols)
               a+=data[k+j]*data[k+m];
           pdat[(j+1)*(cols+1)+cols]=a;
       }
       
       //解线性方程
       i=LinearEquations(pdat,cols,Answer);
       if(i==0&&SquarePoor!=null){
           double h;
           int p;
           // pdat still holds the sum of the responses because LinearEquations worked on a copy,
           // so h is the mean response.
           h=pdat[cols]/rows;
           SquarePoor[0]=SquarePoor[1]=0;
           // p walks data record by record: the inner loop moves it over the m predictors, leaving
           // it on the response, and the outer p++ steps to the next record.
           for(p=0,t=0;t<rows;t++,p++){
               double r=Answer[0];
               for(j=1;j<m+1;j++,p++)r+=data[p]*Answer[j];
               SquarePoor[0]+=(r-h)*(r-h);
               SquarePoor[1]+=(data[p]-r)*(data[p]-r);
           }
           // With no residual degrees of freedom left, 0 is stored instead of dividing.
           SquarePoor[2]=SquarePoor[0]/m;
           if(rows-m-1>0)
              SquarePoor[3]=SquarePoor[1]/(rows-m-1);
           else
              SquarePoor[3]=0;
       }
       return(i);
   }
   
   
   // 计算n元线性回归
	public final static int MultipleRegression1(double []data, int rows,
			int cols, double []Answer, double []SquarePoor) {
		// Performs the same steps as MultipleRegression, with adat in place of pdat, and returns
		// the same codes and SquarePoor values.
		int i, j, k, t, m = cols - 1;
		double[] adat;

		// 参数错误！//
		if (data == null || Answer == null || rows < 2 || cols < 2)
			return -1;

		adat = new double[(cols + 1) * cols];

		// ----------------------------------------------------------------------
		// 计算(x1,x1)->(xn,xn)
		// ----------------------------------------------------------------------
		adat[0] = rows; /* 第一行第一列元素 */
		for (i = 0; i < m; i++) {
			double a = 0, b = 0;
			for (k = i, j = 0; j < rows; j++, k += cols) {
				a += data[k];
				b += data[k] * data[k];
			}
			adat[i + 1] = a;
			adat[(i + 1) * (cols + 1)] = a;
			adat[(i + 1) * (cols + 1) + i + 1] = b;
			for (j = i + 1; j < m; j++) {
				for (a = 0, k = 0, t = 0; t < rows; t++, k += cols)
					a += data[k + i] * data[k + j];
				adat[(i + 1) * (cols + 1) + j + 1] = a;
				adat[(j + 1) * (cols + 1) + i + 1] = a;
			}
		}

		// ----------------------------------------------------------------------
		// 计算第一行的[(x1,y) ... (xn,y) ]
		// ----------------------------------------------------------------------
		double y = 0;
		for (i = 0, k = cols - 1; i < rows; i++, k += cols)
			y += data[k];
		adat[cols] = y;
		for (j = 0; j < m; j++) {
			double a = 0;
			for (i = 0, k = 0; i < rows; i++, k += cols)
				a += data[k + j] * data[k + m];
			adat[(j + 1) * (cols + 1) + cols] = a;
		}

		//解线性方程
		i=LinearEquations(adat, cols, Answer);
		if (i == 0 && SquarePoor != null) {
			double h;
			int p;
			h = adat[cols] / rows;
			SquarePoor[0] = SquarePoor[1] = 0;
			for (p = 0, t = 0; t < rows; t++, p++) {
				double r = Answer[0];
				for (j = 1; j < m + 1; j++, p++)
					r += data[p] * Answer[j];
				SquarePoor[0] += (r - h) * (r - h);
				SquarePoor[1] += (data[p] - r) * (data[p] - r);
			}
			SquarePoor[2] = SquarePoor[0] / m;
			if (rows - m - 1 > 0)
				SquarePoor[3] = SquarePoor[1] / (rows - m - 1);
			else
				SquarePoor[3] = 0;
		}
		return (i);
	}
	
}
