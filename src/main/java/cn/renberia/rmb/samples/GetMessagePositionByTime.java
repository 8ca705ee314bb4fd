package cn.renberia.rmb.samples;

public class GetMessagePositionByTime {

	public static void main(String[] args) {
	}

}
